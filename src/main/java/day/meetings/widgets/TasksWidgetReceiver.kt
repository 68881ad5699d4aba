/*
 * Glance receiver for TasksWidget. When widgets are deleted, it removes their stored preferences,
 * hands the deletion to Glance, and then schedules a refresh of the remaining widgets.
 */
package day.meetings.widgets

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receiver for [TasksWidget]; drops preferences of deleted widgets. */
class TasksWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TasksWidget()

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetPreferences.remove(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
        scheduleWidgetRefresh(context)
    }
}
