/*
 * Finds installed activity-calendar widget ids via AppWidgetManager and the ActivityCalendarWidget
 * provider component.
 */
package calendar

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.alletia.meemo.appwidget.calendar.ActivityCalendarWidget

/**
 * The installed activity-calendar widgets.
 */
object CalendarWidgetHelper {
    fun getComponentName(context: Context): ComponentName = ComponentName(context, ActivityCalendarWidget::class.java)

    fun getWidgetIds(context: Context): IntArray {
        // Null from the manager becomes an empty array, so callers can use isNotEmpty or contains
        // directly.
        return AppWidgetManager.getInstance(context).getAppWidgetIds(getComponentName(context)) ?: IntArray(0)
    }
}
