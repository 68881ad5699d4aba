/*
 * Shared helpers let the Robolectric tests act as the app's outside callers. js calls the
 * MeetingsSnapshot module through the app's React host, and snapshot builds a fixed day of JSON
 * for that module to hold. place, widget and texts bind an app widget and read back what its
 * Glance content renders. record and dataItem act as the watch side: record makes a finished audio
 * capture, and dataItem reads what the data layer holds. Widget ids come from one counter, so each
 * place call gets a fresh id.
 */
package day.meetings

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceNode
import androidx.glance.appwidget.GlanceAppWidget
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import day.meetings.app.MainApplication
import day.meetings.shared.AudioCaptureStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.MINUTES
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * A getter, so each read returns the application Robolectric currently holds rather than one kept
 * from an earlier test.
 */
val app get() = RuntimeEnvironment.getApplication() as MainApplication

/** Calls the MeetingsSnapshot module as JavaScript does. */
fun js(function: String, vararg args: Any?) = app.reactHost.call("MeetingsSnapshot", function, *args)

/**
 * Truncated to the minute so the short times the widget tests format match exactly; an hour ahead
 * keeps it upcoming while a test runs.
 */
val meetingStart: Instant = Instant.now().plus(60, MINUTES).truncatedTo(MINUTES)

/**
 * Each meeting lasts 30 minutes, so a 10:00 start gives endsAt 10:30; every meeting is on the
 * agenda with provider google.
 */
fun meeting(id: String, title: String, calendar: String, startsAt: Instant) = JSONObject()
  .put("id", id).put("title", title).put("calendarKey", calendar).put("provider", "google").put("onAgenda", true)
  .put("startsAt", startsAt.toString()).put("endsAt", startsAt.plus(30, MINUTES).toString())

/**
 * Every task carries version 3, the value the completion tests pass back to
 * SnapshotStore.complete.
 */
fun task(id: String, title: String, calendar: String) = JSONObject()
  .put("id", id).put("title", title).put("calendarKey", calendar).put("version", 3)

/** A day with two meetings and two tasks on two calendars; titles allowed. */
fun snapshot(account: String = "account-1", locale: String = "en-US"): JSONObject {
  val standup = meeting("m1", "Standup", "work", meetingStart)
  // Starts an hour after standup, so the agenda lists standup first and this meeting's time span
  // is offset by 60 minutes.
  val review = meeting("m2", "Design review", "home", meetingStart.plus(60, MINUTES))
  // agendaDate is today in UTC to match the timeZone field, and expiresAt two days ahead keeps the
  // snapshot current during a test.
  return JSONObject()
    .put("schemaVersion", 1).put("accountId", account).put("locale", locale).put("timeZone", "UTC")
    .put("expiresAt", Instant.now().plus(2, DAYS).toString()).put("showTitles", true)
    .put("agendaDate", LocalDate.now(ZoneOffset.UTC).toString())
    .put("agenda", JSONArray(listOf(standup, review))).put("nextMeeting", standup)
    .put("tasks", JSONArray(listOf(task("t1", "Send notes", "work"), task("t2", "Book room", "home"))))
    .put("widgetContextVersion", 1).put("widgetMeetings", JSONArray(listOf(standup, review)))
    .put(
      "widgetCalendars",
      JSONArray(listOf(JSONObject().put("id", "work").put("provider", "google").put("ordinal", 1), JSONObject().put("id", "home").put("provider", "microsoft").put("ordinal", 2))),
    )
}

/**
 * At small only the next meeting's title and time are expected; large fits the agenda and tasks.
 */
val small = DpSize(120.dp, 80.dp)
val large = DpSize(320.dp, 320.dp)

/**
 * Starts at zero, so the first placed widget gets id 1; these helpers never reset it.
 */
private var lastWidgetId = 0

/** Places a widget as the launcher does: bound in AppWidgetManager and updated through its receiver. */
fun place(receiver: Class<out AppWidgetProvider>): Int {
  val id = ++lastWidgetId
  val provider = ComponentName(app, receiver)
  // Binds the id to the receiver's component before the update broadcast names it.
  shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, AppWidgetProviderInfo().also { it.provider = provider })
  app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
  // Idling the main looper delivers the broadcast, so the receiver has run before the id is
  // returned.
  shadowOf(Looper.getMainLooper()).idle()
  return id
}

/**
 * Renders the Glance content for the id at the given size, large by default.
 */
fun widget(id: Int, size: DpSize = large): GlanceNode = GlanceAppWidget.content(app, id).getValue(size)

/**
 * Keeps only nodes that carry text, in tree order, which is the list the tests compare.
 */
fun texts(id: Int, size: DpSize = large) = widget(id, size).nodes().mapNotNull { it.text }

/** A recording made on the watch: begun, its audio written, finished with the duration the file holds. */
fun record(audio: ByteArray, millis: Int = 1500, meetingId: String = "0b0d6a4e-8a53-4d43-9a4c-2f6ef5f5e0a1"): JSONObject {
  val started = AudioCaptureStore.begin(app, "account-1", meetingId)
  val file = AudioCaptureStore.file(app, started.getString("id"))
  file.writeBytes(audio)
  // Robolectric's retriever reports this duration for the file's path.
  ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, millis.toString())
  // Integer division truncates, so the default 1500 ms passes 1 second to finish.
  return AudioCaptureStore.finish(app, started, millis / 1000, true)
}

/** The item that this device's data layer holds at the path, or null. */
fun dataItem(path: String) = Wearable.getDataClient(app).getDataItem(Uri.parse("wear://*$path")).result

/**
 * The non-null assertion throws if the item has no json entry.
 */
fun DataItem.json() = JSONObject(DataMapItem.fromDataItem(this).dataMap.getString("json")!!)
