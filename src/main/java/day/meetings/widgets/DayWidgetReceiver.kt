/*
 * Binds DayWidget to the app-widget system. On deletion it drops the WidgetPreferences of the
 * removed ids, runs Glance's own cleanup, then calls scheduleWidgetRefresh.
 */
package day.meetings.widgets

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class DayWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DayWidget()

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetPreferences.remove(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
        scheduleWidgetRefresh(context)
    }
}
