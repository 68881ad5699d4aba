/*
 * Renders the three Glance widgets, the configuration activity and the refresh alarm under
 * Robolectric, and checks what a user sees. Widgets are placed before a snapshot, so they first
 * show the signed-out text. placeShowingTitles stores the snapshot, chooses all calendars with
 * titles shown and redraws, because a new widget otherwise hides titles. Times are formatted in US
 * English and UTC to match the snapshot's time zone and meetingStart. Further tests cover task
 * completion from a widget, calendar choice, the refresh alarm's next boundary, and clean-up when
 * a widget is removed.
 */
package day.meetings.widgets

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import day.meetings.app
import day.meetings.js
import day.meetings.large
import day.meetings.meetingStart
import day.meetings.place
import day.meetings.shared.SnapshotStore
import day.meetings.small
import day.meetings.snapshot
import day.meetings.texts
import day.meetings.widget
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  /**
   * SHORT time style in US English, in UTC to match the snapshot's timeZone.
   */
  private val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.US).withZone(ZoneOffset.UTC)

  /** The agenda's time range of the half-hour meeting that starts the given minutes after the first. */
  private fun span(minutes: Long) = "${time.format(meetingStart.plusSeconds(minutes * 60))} – ${time.format(meetingStart.plusSeconds(minutes * 60 + 1800))}"

  /** Places a widget, sets the snapshot and configures the widget to show the titles of every calendar. */
  private fun placeShowingTitles(receiver: Class<out AppWidgetProvider>): Int {
    val id = place(receiver)
    js("setSnapshot", snapshot().toString())
    // configure is expected to accept a placed widget for the signed-in account.
    assertTrue(WidgetPreferences.configure(app, id, "account-1", "all", true))
    // Redraws at once so the new choice shows without waiting for an alarm.
    kotlinx.coroutines.runBlocking { refreshWidgets(app) }
    return id
  }

  private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

  /**
   * With a null id no extra is put, which lets the refusal test send a missing id.
   */
  private fun configure(id: Int?) = Robolectric.buildActivity(
    WidgetConfigurationActivity::class.java,
    Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).apply { id?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } },
  ).setup().get()

  private fun Activity.views(): List<View> {
    // Depth-first from the decor view, each parent before its children.
    fun all(view: View): List<View> = listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
    return all(window.decorView)
  }

  @Test
  fun dayWidgetShowsNextMeetingSecondMeetingAndFirstTaskBySize() {
    val id = placeShowingTitles(DayWidgetReceiver::class.java)
    // At small size only the next meeting's title and start time are shown.
    assertEquals(listOf("Standup", time.format(meetingStart)), texts(id, small))
    val roomy = texts(id, large)
    // ✓ is the text of a task's completion button.
    assertTrue(roomy.containsAll(listOf("Standup", "Design review", "Send notes", "✓")))
  }

  @Test
  fun widgetsShowTheirEmptyStates() {
    val day = place(DayWidgetReceiver::class.java)
    val agenda = place(AgendaWidgetReceiver::class.java)
    val tasks = place(TasksWidgetReceiver::class.java)
    // Before any snapshot each widget shows the signed-out prompt and the app name.
    listOf(day, agenda, tasks).forEach { assertEquals(listOf("Open app to refresh", "meetings.day"), texts(it, large)) }

    // agendaDate yesterday, no next meeting and no tasks bring out each widget's empty state.
    val empty = snapshot().put("agendaDate", LocalDate.now(ZoneOffset.UTC).minusDays(1).toString())
      .put("nextMeeting", JSONObject.NULL).put("tasks", JSONArray())
    js("setSnapshot", empty.toString())
    assertEquals(listOf("No meeting", "Your next meeting will appear here.", "Calendar"), texts(day, large))
    assertEquals(listOf("No meetings today"), texts(agenda, small))
    assertEquals(listOf("No open tasks", "Tasks"), texts(tasks, large))
    // The day widget's first Box holds the app symbol as its only child.
    assertEquals(R.drawable.meetings_symbol, widget(day).nodes().first { it.type == "Box" }.children.single().image)
  }

  @Test
  fun agendaWidgetListsTodaysMeetingsAndFollowsTheSnapshotsDirection() {
    val id = placeShowingTitles(AgendaWidgetReceiver::class.java)
    // Heading and settings glyph, then the title and time span of each meeting in start order.
    assertEquals(listOf("Today agenda", "⚙", "Standup", span(0), "Design review", span(60)), texts(id, large))
    // Applies the RemoteViews to a real view to read the layout direction set on widget_content.
    fun direction() = widget(id).nodes().first { it.remoteViews != null }.remoteViews!!
      .apply(app, FrameLayout(app)).findViewById<View>(R.id.widget_content)!!.layoutDirection
    assertEquals(View.LAYOUT_DIRECTION_LTR, direction())

    // The ar-EG locale flips the direction to right-to-left and localizes the heading.
    js("setSnapshot", snapshot(locale = "ar-EG").toString())
    assertEquals(View.LAYOUT_DIRECTION_RTL, direction())
    assertTrue("جدول اليوم" in texts(id, large))
  }

  @Test
  fun completingATaskFromTheWidgetQueuesItAndShowsItSavedForSync() {
    val id = placeShowingTitles(TasksWidgetReceiver::class.java)
    // Each task row shows a ✓ button before its title.
    assertEquals(listOf("Tasks", "⚙", "✓", "Send notes", "✓", "Book room"), texts(id, large))

    // Clicks the first ✓, which belongs to Send notes.
    widget(id).nodes().first { it.text == "✓" }.click()

    val queued = JSONArray(js("pendingActions") as String)
    assertEquals(1, queued.length())
    assertEquals("t1", queued.getJSONObject(0).getString("taskId"))
    val done = widget(id).nodes().first { it.text == "…" }
    // The row becomes a disabled … whose description names the saved task.
    assertFalse(done.enabled)
    assertEquals("Saved for sync: Send notes", done.contentDescription)
    assertTrue("Saved for sync" in texts(id, large))
  }

  @Test
  fun configurationChoosesACalendarAndTitlePrivacy() {
    val id = place(AgendaWidgetReceiver::class.java)
    js("setSnapshot", snapshot().toString())
    val activity = configure(id)
    val options = activity.views().filterIsInstance<RadioButton>()
    // All calendars first, then each calendar labelled by provider and ordinal.
    assertEquals(listOf("All calendars", "Google · Calendar 1", "Microsoft · Calendar 2"), options.map { it.text.toString() })
    // options[2] is Microsoft · Calendar 2, whose id is home.
    options[2].performClick()
    // The single checkbox sets titles to shown, the true in the expected selection.
    activity.views().filterIsInstance<CheckBox>().single().performClick()
    activity.views().filterIsInstance<android.widget.Button>().first { it.text == activity.getString(android.R.string.ok) }.performClick()
    // Lets main-thread work queued by the click run before the asserts.
    shadowOf(android.os.Looper.getMainLooper()).idle()

    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals(WidgetPreferences.Selection("account-1", "home", true), WidgetPreferences.selection(app, id))
    // Only the meeting on the home calendar remains.
    assertEquals(listOf("Today agenda", "⚙", "Design review", span(60)), texts(id, large))
  }

  @Test
  fun configurationRefusesMissingOrForeignWidgetsAndNeedsASnapshot() {
    val foreign = 77
    // Binds id 77 to another package's provider.
    shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(foreign, ComponentName("com.example.other", "com.example.other.Widget"))
    // A missing id and a foreign id must both finish at once with RESULT_CANCELED.
    listOf(null, foreign).forEach { id ->
      val activity = configure(id)
      assertTrue(activity.isFinishing)
      assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
    val activity = configure(place(DayWidgetReceiver::class.java))
    // A widget of this app is accepted even without a snapshot, and the screen shows the
    // signed-out prompt.
    assertFalse(activity.isFinishing)
    assertTrue(activity.views().any { it is TextView && it.text == "Open app to refresh" })
  }

  @Test
  fun refreshAlarmFollowsTheNextBoundaryAndItsReceiverRefreshes() {
    val id = place(TasksWidgetReceiver::class.java)
    SnapshotStore.save(app, snapshot().toString())
    val midnight = LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()
    scheduleWidgetRefresh(app)
    // The alarm is set for the earlier of the next meeting start and the next UTC midnight, e.g.
    // meetingStart unless midnight comes within the hour.
    assertEquals(minOf(meetingStart, midnight).toEpochMilli(), alarms().single().triggerAtMs)
    // Scheduling does not redraw; the widget still shows the signed-out text.
    assertEquals(listOf("Open app to refresh", "meetings.day"), texts(id, large))
    SnapshotStore.clear(app)
    scheduleWidgetRefresh(app)
    // With no snapshot there is no boundary, so no alarm remains.
    assertTrue(alarms().isEmpty())
    SnapshotStore.save(app, snapshot().toString())
    scheduleWidgetRefresh(app)

    // A broadcast with an unrelated action is expected to leave the widget as it was; the sleep
    // gives any background work time to show.
    app.sendBroadcast(Intent("day.meetings.widgets.OTHER").setClass(app, WidgetRefreshReceiver::class.java))
    shadowOf(android.os.Looper.getMainLooper()).idle()
    Thread.sleep(300)
    assertEquals(listOf("Open app to refresh", "meetings.day"), texts(id, large))

    // Firing the scheduled alarm refreshes the widget; the loop polls for up to ten seconds
    // because the redraw finishes asynchronously.
    shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarms().single())
    shadowOf(android.os.Looper.getMainLooper()).idle()
    val deadline = System.currentTimeMillis() + 10_000
    while ("Tasks" !in texts(id, large) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue("Tasks" in texts(id, large))
    // Lets the receiver finish its broadcast before the test ends.
    Thread.sleep(200)
  }

  @Test
  fun removingAWidgetDropsItsChoiceAndContent() {
    val id = placeShowingTitles(AgendaWidgetReceiver::class.java)
    // Calls onDeleted directly, as the system does when a widget is removed.
    AgendaWidgetReceiver().onDeleted(app, intArrayOf(id))
    assertNull(WidgetPreferences.selection(app, id))
    // Both the stored selection and the rendered content are gone.
    assertTrue(androidx.glance.appwidget.GlanceAppWidget.content(app, id).isEmpty())
  }
}
