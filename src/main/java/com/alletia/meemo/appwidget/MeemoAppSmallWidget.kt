package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetProvider

/**
 * Provider of the small 2x2 friend widget. The widget core only addresses it by class; its drawing comes with
 * the small widget's own issue.
 */
class MeemoAppSmallWidget : AppWidgetProvider()
