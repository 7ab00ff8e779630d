package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetProvider

/**
 * Provider of the large 4x2 friend widget. The widget core only addresses it by class; its drawing comes with
 * the large widget's own issue.
 */
class MeemoAppLargeWidget : AppWidgetProvider()
