package com.alletia.meemo.appwidget.battle

import android.appwidget.AppWidgetProvider

/**
 * Provider of the battle-record widget. The widget core only addresses it by class; its drawing comes with
 * the battle widget's own issue.
 */
class MeemoBattleWidget : AppWidgetProvider()
