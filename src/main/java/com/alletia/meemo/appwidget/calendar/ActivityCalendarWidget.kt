package com.alletia.meemo.appwidget.calendar

import android.appwidget.AppWidgetProvider

/**
 * Provider of the activity-calendar widget. The widget core only addresses it by class; its drawing comes with
 * the calendar widget's own issue.
 */
class ActivityCalendarWidget : AppWidgetProvider()
