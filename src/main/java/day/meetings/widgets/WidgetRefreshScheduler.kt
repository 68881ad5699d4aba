/*
 * Keeps one alarm that broadcasts to WidgetRefreshReceiver when the widgets' content should next
 * change, or cancels it when nothing needs refreshing. It reads the stored snapshot, collects
 * meeting start and end instants, and passes them with the snapshot's expiry and zone to
 * WidgetRefreshPlan, which picks the trigger time.
 */
package day.meetings.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import day.meetings.shared.SnapshotPresentation
import day.meetings.shared.SnapshotStore
import java.time.Instant

private const val REFRESH_REQUEST = 183418
private const val REFRESH_ACTION = "day.meetings.widgets.REFRESH_BOUNDARY"

fun scheduleWidgetRefresh(context: Context) {
    val appContext = context.applicationContext
    val alarms = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    val intent = Intent(appContext, WidgetRefreshReceiver::class.java).setAction(REFRESH_ACTION)
    // The fixed request code and action make every call resolve to the same PendingIntent, so a
    // later call replaces or cancels the earlier alarm instead of adding another.
    val pending = PendingIntent.getBroadcast(appContext, REFRESH_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val manager = AppWidgetManager.getInstance(appContext)
    val hasWidgets = listOf("DayWidgetReceiver", "AgendaWidgetReceiver", "TasksWidgetReceiver")
        .any { manager.getAppWidgetIds(ComponentName(appContext, "day.meetings.widgets.$it")).isNotEmpty() }
    // With no placed widget of any of the three kinds, the alarm is cancelled.
    if (!hasWidgets) { alarms.cancel(pending); return }
    val snapshot = SnapshotStore.read(appContext)
    val now = Instant.now()
    val expiry = snapshot?.optString("expiresAt")?.let { runCatching { Instant.parse(it) }.getOrNull() }
    // A missing snapshot or an expiry that fails to parse also cancels the alarm.
    if (snapshot == null || expiry == null) { alarms.cancel(pending); return }
    val meetings = listOf("agenda", "widgetMeetings").flatMap { key -> snapshot.optJSONArray(key)?.let { array -> List(array.length()) { index -> array.optJSONObject(index) } } ?: emptyList() }.filterNotNull() +
        (snapshot.optJSONObject("nextMeeting")?.let(::listOf) ?: emptyList())
    // A missing or unparsable time is dropped on its own, so a meeting with only a valid start
    // still contributes that start.
    val dates = meetings.flatMap { item -> listOf("startsAt", "endsAt").mapNotNull { key -> runCatching { Instant.parse(item.getString(key)) }.getOrNull() } }
    val trigger = WidgetRefreshPlan.nextRefreshMillis(now, expiry, dates, SnapshotPresentation.zone(snapshot))
    if (trigger == null) { alarms.cancel(pending); return }
    // Fire at least one second from now, within a ten-minute window.
    runCatching { alarms.setWindow(AlarmManager.RTC, maxOf(trigger, now.toEpochMilli() + 1000), 10 * 60 * 1000L, pending) }
}
