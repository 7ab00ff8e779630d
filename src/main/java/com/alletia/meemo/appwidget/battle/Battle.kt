/*
 * Holds the Gson-parsed beans of the battle-record reply: a goal panel and a record panel under
 * info, nested inside BattleWidgetReply.
 */
package com.alletia.meemo.appwidget.battle

import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.google.gson.annotations.SerializedName

/**
 * Reply beans of the battle-record widget (parsed by Gson).
 */
class Battle {

    class BattleWidgetReply : BaseWidgetReply() {
        /**
         * Null when the reply has no info object.
         */
        var info: BRWidgetInfo? = null
    }

    class BRWidgetInfo {
        var goal: BRWidgetGoal? = null
        var records: BRWidgetRecords? = null
    }

    class BRWidgetGoal {
        var achieveStat: BRWidgetAchieveStat? = null
        var remainDays: String? = null

        /**
         * 1 = alert.
         */
        var remainDaysStat: Int = 0
        var goalLabel: String? = null
        /**
         * The image and icon strings default to "" when the JSON omits them, so readers can test
         * emptiness instead of null.
         */
        var goalImage: String = ""
        var statIcon: String = ""
        var curSegmentIcon: String = ""
        var goalText: GoalText? = null
        var jumpUrl: String? = null
        var curRating: String? = null
        var goalRating: String? = null
    }

    class GoalText {
        var text: String? = null
        var color: String? = null
    }

    /**
     * Parsed from the JSON strings "0" and "1"; any other value gives null under Gson's enum
     * handling.
     */
    enum class BRWidgetAchieveStat {
        @SerializedName("0")
        BRWIDGET_ACHI_UNSET,

        @SerializedName("1")
        BRWIDGET_ACHI_SET,
    }

    class BRWidgetRecords {
        var button: Button? = null
        var records: List<BRWidgetRecord>? = null
        var highlightText: String? = null
        var highlightColor: String? = null
        var highlightBgUrl: String? = null
        /**
         * The history rank panel, as opposed to the goal's current and target ratings.
         */
        var historySegment: HistorySegment? = null

        class Button {
            var text: String? = null
            var jumpUrl: String? = null
            var color: String? = null
        }

        class HistorySegment {
            var text: String? = null
            var rating: String? = null
            var segmentIcon: String = ""
        }
    }

    /**
     * One row of the record list (BattleListWidgetService): result in its colour, text, time.
     */
    class BRWidgetRecord {
        /**
         * Defaults to 0 when the JSON omits it.
         */
        var refreshFlag: Int = 0
        var result: String? = null
        var color: String? = null
        var text: String? = null
        var time: String? = null
    }
}
