package com.alletia.meemo.appwidget.base

import com.alletia.meemo.utils.net.Result

/**
 * Fields every widget reply shares (parsed by Gson); code and msg come with Result, so CoreNet
 * passes on the reply's own error code.
 */
open class BaseWidgetReply : Result() {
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
