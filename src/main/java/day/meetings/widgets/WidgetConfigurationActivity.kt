/*
 * Builds, in code, the screen shown when a home-screen widget is placed, where the user picks all
 * calendars or one calendar and whether meeting titles appear. onCreate reads the stored snapshot,
 * fills a radio group from its calendar rows and preselects any saved choice for this widget. On
 * confirm it re-reads the snapshot and reloads the screen if the account or chosen calendar no
 * longer matches. Otherwise it saves through WidgetPreferences, asks the widget's provider to
 * update, schedules a refresh and returns RESULT_OK; every other exit keeps the cancelled result
 * set at the start.
 */
package day.meetings.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import day.meetings.shared.NativeCopy
import day.meetings.shared.SnapshotStore
import java.text.NumberFormat
import java.util.Locale

class WidgetConfigurationActivity : Activity() {

  override fun onCreate(state: Bundle?) {
    // The theme follows the system night mode and is set before super.onCreate so the window is
    // created with it.
    setTheme(
      if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
          Configuration.UI_MODE_NIGHT_YES) {
        android.R.style.Theme_Material_NoActionBar
      } else {
        android.R.style.Theme_Material_Light_NoActionBar
      },
    )
    super.onCreate(state)
    // Setting the cancelled result first means back, cancel or any early finish tells the host the
    // widget was not configured.
    setResult(RESULT_CANCELED)
    val widgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) ?: 0
    val provider =
      AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId)?.provider
    // A missing or non-positive id, or a widget whose provider belongs to another package, closes
    // the screen with the cancelled result.
    if (widgetId <= 0 || provider?.packageName != packageName) {
      finish()
      return
    }
    val snapshot = SnapshotStore.read(this)
    val locale = snapshot?.optString("locale", null)
    // Every label goes through NativeCopy with the snapshot's locale, which is null when there is
    // no snapshot.
    fun text(value: String) = NativeCopy.text(value, locale)
    title = text("Choose Widget Content")
    val density = resources.displayMetrics.density
    // Converts dp to pixels by truncation, so at density 2.75 the 24 dp padding becomes 66 pixels.
    fun pixels(value: Int) = (value * density).toInt()
    val scrollView = ScrollView(this).apply {
      isFillViewport = true
      addView(
        LinearLayout(this@WidgetConfigurationActivity).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(pixels(24), pixels(24), pixels(24), pixels(24))
          layoutDirection =
            if (NativeCopy.isRightToLeft(locale)) View.LAYOUT_DIRECTION_RTL
            else View.LAYOUT_DIRECTION_LTR
        },
      )
    }
    // From API 30 the window draws edge to edge and the scroll view pads itself by the system bar
    // and cutout insets; older versions use fitsSystemWindows.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
      scrollView.setOnApplyWindowInsetsListener { view, windowInsets ->
        val bars = windowInsets.getInsets(
          WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
        )
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        windowInsets
      }
    } else {
      @Suppress("DEPRECATION")
      scrollView.setFitsSystemWindows(true)
    }
    setContentView(scrollView)
    // Requests insets again once the view is attached so the listener pads the content on first
    // layout.
    scrollView.requestApplyInsets()
    val root = scrollView.getChildAt(0) as LinearLayout
    root.addView(
      TextView(this).apply {
        setText(text("Choose Widget Content"))
        textSize = 24f
        setPadding(0, 0, 0, pixels(16))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
      },
    )
    // Without a snapshot there is nothing to choose, so only a prompt and a cancel button are
    // shown.
    if (snapshot == null) {
      root.addView(
        TextView(this).apply {
          setText(text("Open app to refresh"))
          textSize = 18f
        },
      )
      root.addView(
        Button(this).apply {
          setText(android.R.string.cancel)
          setOnClickListener { finish() }
        },
      )
      return
    }
    val accountId = snapshot.getString("accountId")
    val current = WidgetPreferences.selection(this, widgetId)
    val options = mutableListOf("all" to text("All calendars"))
    val calendars = snapshot.optJSONArray("widgetCalendars")
    // Individual calendars are listed only for context version 1; otherwise "all" is the sole
    // option.
    if (snapshot.optInt("widgetContextVersion") == 1 && calendars != null) {
      val names = mapOf(
        "google" to "Google",
        "microsoft" to "Microsoft",
        "zoom" to "Zoom",
        "jitsi" to "Jitsi",
        "icloud" to "iCloud",
        "caldav" to "CalDAV",
        "webex" to "Webex",
        "goto" to "GoTo Meeting",
        "subscription" to text("Subscribed calendar"),
        "manual" to "meetings.day",
      )
      for (index in 0 until calendars.length()) {
        val calendar = calendars.optJSONObject(index) ?: continue
        val id = calendar.optString("id")
        if (id.isBlank()) continue
        // The ordinal defaults to 1 and is formatted for the snapshot locale, or the device's, so
        // ordinal 3 from Google yields "Google · Calendar 3" with English copy.
        val ordinal = NumberFormat.getIntegerInstance(
          Locale.forLanguageTag(locale ?: Locale.getDefault().toLanguageTag()),
        ).format(calendar.optInt("ordinal", 1))
        val calendarName = text("Calendar {number}").replace("{number}", ordinal)
        // Unknown or missing provider keys fall back to the app's own name.
        val provider = names[calendar.optString("provider")] ?: "meetings.day"
        options.add(id to "$provider \u00b7 $calendarName")
      }
    }
    root.addView(
      TextView(this).apply {
        setText(text("Calendar"))
        textSize = 16f
      },
    )
    val group = RadioGroup(this)
    val ids = LinkedHashMap<Int, String>()
    for ((id, label) in options) {
      val option = RadioButton(this).apply {
        this.id = View.generateViewId()
        text = label
        minHeight = pixels(48)
      }
      // Maps each generated view id back to its calendar id for the checked-change listener and
      // the confirm handler.
      ids[option.id] = id
      group.addView(option)
      // A saved choice is preselected only when it was made for the same account.
      if (current?.accountId == accountId && current?.calendarId == id) group.check(option.id)
    }
    // With no saved choice the first option, "all", is checked; a saved choice for another account
    // or a vanished calendar leaves nothing checked, so OK stays disabled until the user picks.
    if (current == null) group.check(ids.keys.first())
    root.addView(group)
    root.addView(
      TextView(this).apply {
        setText(
          text(
            "Choose a calendar and title privacy. Titles also need permission in the phone app.",
          ),
        )
        textSize = 14f
        setPadding(0, pixels(16), 0, pixels(8))
      },
    )
    val titles = CheckBox(this).apply {
      setText(text("Show titles"))
      minHeight = pixels(48)
      // The checkbox is usable only when the snapshot allows titles, and starts checked only if
      // this account's saved choice showed them.
      isEnabled = snapshot.optBoolean("showTitles")
      isChecked = isEnabled && current?.accountId == accountId && current?.showTitles == true
    }
    root.addView(titles)
    val confirm = Button(this).apply {
      setText(android.R.string.ok)
      isEnabled = ids.containsKey(group.checkedRadioButtonId)
    }
    group.setOnCheckedChangeListener { _, id -> confirm.isEnabled = ids.containsKey(id) }
    confirm.setOnClickListener {
      val selected = ids[group.checkedRadioButtonId] ?: return@setOnClickListener
      // The snapshot may have changed while the screen was open; a different account rebuilds the
      // screen instead of saving.
      val latest = SnapshotStore.read(this)
      if (latest?.optString("accountId") != accountId) {
        recreate()
        return@setOnClickListener
      }
      // A single calendar must still appear in the latest snapshot, or the screen is rebuilt with
      // fresh options.
      if (selected != "all") {
        var available = false
        val latestCalendars = latest?.optJSONArray("widgetCalendars")
        if (latestCalendars != null) {
          for (index in 0 until latestCalendars.length()) {
            if (latestCalendars.optJSONObject(index)?.optString("id") == selected) {
              available = true
              break
            }
          }
        }
        if (!available) {
          recreate()
          return@setOnClickListener
        }
      }
      // Titles are stored only when both the checkbox and the latest snapshot allow them; a false
      // result leaves the screen open.
      val titlesConfigured = WidgetPreferences.configure(
        this,
        widgetId,
        accountId,
        selected,
        titles.isChecked && latest?.optBoolean("showTitles") == true,
      )
      if (!titlesConfigured) return@setOnClickListener
      // The update broadcast targets this widget's provider and carries only this widget's id.
      AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId)?.provider?.let { component ->
        sendBroadcast(
          Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
            setComponent(component)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
          },
        )
      }
      scheduleWidgetRefresh(this)
      setResult(
        RESULT_OK,
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
      )
      finish()
    }
    root.addView(confirm)
    root.addView(
      Button(this).apply {
        setText(android.R.string.cancel)
        setOnClickListener { finish() }
      },
    )
  }
}
