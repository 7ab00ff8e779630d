package com.alletia.meemo.appwidget.pk

import android.appwidget.AppWidgetProvider

/**
 * Provider of the popularity PK widget. The widget core only addresses it by class; its drawing comes with
 * the PK widget's own issue.
 */
class MeemoPopularVSWidget : AppWidgetProvider()
