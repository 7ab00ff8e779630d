/*
 * Plain data holder for one widget's content: a player's name and avatar, a center image, and an
 * optional progress block with stat, total, color and icon.
 */
package com.alletia.meemo.appwidget.commercial

import androidx.annotation.Keep

@Keep
class PCWidgetDetail {
    var playerName: String = ""

    var playerAvatar: String = ""

    var centerImage: String = ""

    var progress: Progress? = null

    @Keep
    class Progress {
        var stat: Int = 0

        var total: Int = 0

        var color: String = ""

        var icon: String = ""
    }
}
