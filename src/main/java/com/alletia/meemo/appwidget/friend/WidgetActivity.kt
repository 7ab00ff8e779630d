/*
 * Holds a reply's activity: image, name, name colour, red-dot flag.
 */
package com.alletia.meemo.appwidget.friend

class WidgetActivity {
    var img: String? = null
    var nameColor: String? = null
    var redDot: Int? = null
    var name: String? = null
}
