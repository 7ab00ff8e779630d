package com.alletia.meemo.appwidget.base

/**
 * Fields every widget reply shares (parsed by Gson).
 */
open class BaseWidgetReply {
    var config: WidgetConfig? = null
    var statCookie: String? = null
    var md5: String? = null
    var kv: Map<String, String>? = null
    var error: String? = null
}

class WidgetConfig {
    var bigBackground: String? = null
    var imageLayers: List<String>? = null
    var defaultJump: String? = null

    /**
     * Tab messages keyed by tab: "2" friend, "16" battle.
     */
    var widgetMsgs: Map<String, WidgetMsg>? = null
}
