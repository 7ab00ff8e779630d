package com.alletia.meemo.appwidget

/**
 * Widget types. Ordinals are stored (MMKV "cur_widget", "install_source"), carried in intents and
 * sent to the server, so the constants keep their order: LEISURE and WOW come after COMMERCIAL.
 */
object WidgetCommonType {

    enum class WidgetInternalType {
        TYPE_FRIEND_4x2,
        TYPE_FRIEND_2x2,
        TYPE_BATTLE_RECORD,
        TYPE_PK,
        TYPE_COMMERCIAL,
        TYPE_ACTIVITY,
        TYPE_FRIEND_LEISURE,
        TYPE_FRIEND_WOW,
    }

    /**
     * The widget kinds the app (Dart side) installs; the ordinal is the Dart-side type number.
     */
    enum class WidgetType {
        TYPE_FRIEND,
        TYPE_BATTLE_RECORD,
        TYPE_COMMERCIAL,
    }
}
