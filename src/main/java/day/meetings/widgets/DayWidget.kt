/*
 * Provides the shared Glance building blocks for the snapshot widgets: deep-link actions into
 * MainActivity, provider names and icons, time and due text, empty states, and meeting and task
 * rows. Rows read fields from the snapshot and item JSON objects. TaskRow wires its button to
 * CompleteTaskAction through the keys on DayWidget's companion. That action ends by calling
 * refreshWidgets, which redraws all three widget types and then calls scheduleWidgetRefresh.
 */
package day.meetings.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Button
import androidx.glance.ButtonDefaults
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import day.meetings.shared.NativeCopy
import day.meetings.shared.SnapshotPresentation
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.json.JSONObject

/**
 * The widget kind next. Its companion keys carry a task's id, account id and version from
 * TaskRow's button to CompleteTaskAction.
 */
class DayWidget : SnapshotWidget("next") {
    companion object {
        val TaskId = ActionParameters.Key<String>("taskId")
        val AccountId = ActionParameters.Key<String>("accountId")
        val Version = ActionParameters.Key<Int>("version")
    }
}

fun open(context: Context, meetingId: String? = null): Action = actionStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (meetingId == null) "meetingsday://" else "meetingsday://meeting/${Uri.encode(meetingId)}")).setClassName(context.packageName, "${context.packageName}.MainActivity"))
/**
 * Meetings marked deviceOnly open the calendar instead of a meeting page. The date parameter is
 * added only when widgetDate is four, two and two digits joined by hyphens. Other meetings open by
 * id, and getString throws if id is absent.
 */
fun openMeeting(context: Context, meeting: JSONObject): Action = if (meeting.optBoolean("deviceOnly")) actionStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse("meetingsday://calendar").buildUpon().also { builder ->
    meeting.optString("widgetDate").takeIf { it.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) }?.let { builder.appendQueryParameter("date", it) }
}.build()).setClassName(context.packageName, "${context.packageName}.MainActivity")) else open(context, meeting.getString("id"))
/**
 * Only the surface tasks opens the task list; every other value opens the calendar.
 */
fun openDestination(context: Context, surface: String): Action = actionStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (surface == "tasks") "meetingsday://tasks" else "meetingsday://calendar")).setClassName(context.packageName, "${context.packageName}.MainActivity"))
/**
 * microsoft names Outlook, while teams and microsoft-teams name Teams. Only the subscription label
 * is localized, and unknown providers fall back to the app name.
 */
private fun providerName(provider: String, locale: String?): String = when (provider) { "meet", "google-meet" -> "Google Meet"; "google" -> "Google Calendar"; "microsoft", "teams", "microsoft-teams" -> if (provider == "microsoft") "Microsoft Outlook" else "Microsoft Teams"; "zoom" -> "Zoom"; "webex" -> "Webex"; "jitsi" -> "Jitsi"; "goto" -> "GoTo Meeting"; "icloud" -> "iCloud"; "caldav" -> "CalDAV"; "subscription" -> NativeCopy.text("Subscribed calendar", locale); else -> "meetings.day" }
/**
 * Providers without their own drawable, such as caldav and subscription, use the app symbol.
 */
private fun providerArt(provider: String) = when (provider) { "meet", "google-meet" -> R.drawable.provider_meet; "google" -> R.drawable.provider_google; "microsoft" -> R.drawable.provider_microsoft; "teams", "microsoft-teams" -> R.drawable.provider_teams; "zoom" -> R.drawable.provider_zoom; "webex" -> R.drawable.provider_webex; "jitsi" -> R.drawable.provider_jitsi; "goto" -> R.drawable.provider_goto; "icloud" -> R.drawable.provider_icloud; else -> R.drawable.meetings_symbol }
/**
 * All-day meetings show a localized All day. Other meetings show the start time, and when wide the
 * start and end joined by an en dash.
 */
fun meetingTime(snapshot: JSONObject?, meeting: JSONObject, wide: Boolean): String = if (meeting.optBoolean("allDay")) NativeCopy.text("All day", snapshot?.optString("locale", null)) else SnapshotPresentation.time(snapshot, meeting.optString("startsAt")).let { if (wide) "$it – ${SnapshotPresentation.time(snapshot, meeting.optString("endsAt"))}" else it }
/**
 * dueDate wins over dueAt. A date shows in the short localized date style; an instant is moved
 * into the snapshot's zone and shown as a short date and time. Empty values and the text null
 * count as absent, and any parse failure yields an empty string.
 */
fun due(snapshot: JSONObject, task: JSONObject): String = runCatching {
    task.optString("dueDate").takeIf(String::isNotEmpty)?.takeIf { it != "null" }?.let { LocalDate.parse(it).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(SnapshotPresentation.locale(snapshot))) }
        ?: task.optString("dueAt").takeIf(String::isNotEmpty)?.takeIf { it != "null" }?.let { Instant.parse(it).atZone(SnapshotPresentation.zone(snapshot)).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(SnapshotPresentation.locale(snapshot))) }
        ?: ""
}.getOrDefault("")
/**
 * The provider name doubles as the icon's content description.
 */
@Composable fun SourceMark(provider: String, locale: String?) = Image(ImageProvider(providerArt(provider)), providerName(provider, locale), GlanceModifier.size(18.dp))
@Composable fun EmptyWidget(kind: String, locale: String?, height: Float, fontScale: Float, dark: Boolean, ink: ColorProvider, muted: ColorProvider, action: Action) {
    // Unknown kinds, including next, fall back to the No meeting headline.
    val headline = NativeCopy.text(when (kind) { "agenda" -> "No meetings today"; "tasks" -> "No open tasks"; "edit" -> "Edit widget to choose a calendar"; "refresh" -> "Open app to refresh"; else -> "No meeting" }, locale)
    // The refresh state labels its action with the app name instead of a section name.
    val cta = if (kind == "refresh") "meetings.day" else NativeCopy.text(if (kind == "tasks") "Tasks" else "Calendar", locale)
    // Heights are in dp. Under 130 is compact; 260 or more with a font scale under 1.4 is large
    // and shows the symbol badge. For example, height 200 at scale 1.0 is neither, so the headline
    // is 20 sp over up to two lines, followed by a button.
    val compact = height < 130f
    val large = height >= 260f && fontScale < 1.4f
    Column(GlanceModifier.fillMaxSize().clickable(action), verticalAlignment = Alignment.CenterVertically, horizontalAlignment = Alignment.CenterHorizontally) {
        if (large) {
            Box(
                modifier = GlanceModifier
                    .size(52.dp)
                    .background(Color(if (dark) 0xFF24243F else 0xFFE9E9FF))
                    .cornerRadius(16.dp),
                contentAlignment = Alignment.Center,
                content = ComposableSingletonsDayWidgetKt.meetingsSymbol,
            )
            Spacer(GlanceModifier.height(14.dp))
        }
        Text(headline, GlanceModifier.fillMaxWidth(), style = TextStyle(ink, if (compact || fontScale >= 1.4f) 16.sp else 20.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center), maxLines = if (height < 180f) 1 else 2)
        if (large && kind == "next") {
            Spacer(GlanceModifier.height(8.dp))
            Text(
                NativeCopy.text("Your next meeting will appear here.", locale),
                GlanceModifier.fillMaxWidth(),
                style = TextStyle(muted, 14.sp, textAlign = TextAlign.Center),
                maxLines = 2,
            )
        }
        when {
            // Branch order matters. 180 dp or more always gets a button. Between 110 and 180, a
            // plain text label appears only at a font scale under 1.4 and never for refresh or
            // edit; those states then rely on tapping the whole column.
            height >= 180f -> {
                Spacer(GlanceModifier.height(12.dp))
                Button(
                    text = cta,
                    onClick = action,
                    modifier = GlanceModifier.height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = ColorProvider(Color(0xFF1E22AA)),
                        contentColor = ColorProvider(Color.White),
                    ),
                )
            }
            height >= 110f && fontScale < 1.4f && kind != "refresh" && kind != "edit" -> {
                Spacer(GlanceModifier.height(6.dp))
                Text(cta, style = TextStyle(ColorProvider(Color(if (dark) 0xFFB3B4FF else 0xFF1E22AA)), 13.sp, textAlign = TextAlign.Center), maxLines = 1)
            }
        }
    }
}
/**
 * The whole row opens the meeting through openMeeting. A conference provider that is set and not
 * the text null is shown instead of the calendar provider.
 */
@Composable fun MeetingRow(context: Context, snapshot: JSONObject, meeting: JSONObject, ink: ColorProvider, muted: ColorProvider, wide: Boolean, focus: Boolean = false, roomy: Boolean = false) = Row(GlanceModifier.fillMaxWidth().padding(vertical = 5.dp).clickable(openMeeting(context, meeting)), verticalAlignment = Alignment.CenterVertically) {
    val provider = meeting.optString("conferenceProvider").takeIf { it.isNotBlank() && it != "null" } ?: meeting.optString("provider")
    SourceMark(provider, snapshot.optString("locale", null)); Spacer(GlanceModifier.width(8.dp)); Column(GlanceModifier.defaultWeight()) {
        // A focused meeting gets a 20 sp title, which wraps to two lines only when the row is also
        // roomy.
        Text(meeting.optString("title"), style = TextStyle(ink, (if (focus) 20 else 15).sp, fontWeight = FontWeight.Medium), maxLines = if (focus && roomy) 2 else 1)
        Text(meetingTime(snapshot, meeting, wide), style = TextStyle(muted, 13.sp), maxLines = 1)
    }
}
@Composable fun TaskRow(context: Context, snapshot: JSONObject, task: JSONObject, waiting: Boolean, ink: ColorProvider, muted: ColorProvider, compact: Boolean, minimal: Boolean = false) {
    val locale = snapshot.optString("locale", null)
    Row(GlanceModifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // getString and getInt throw when the task lacks id or version or the snapshot lacks
        // accountId, so each rendered task needs all three. While waiting, the button shows an
        // ellipsis and is disabled.
        Button(
            text = if (waiting) "…" else "✓",
            onClick = actionRunCallback<CompleteTaskAction>(actionParametersOf(DayWidget.TaskId to task.getString("id"), DayWidget.AccountId to snapshot.getString("accountId"), DayWidget.Version to task.getInt("version"))),
            modifier = GlanceModifier.width(48.dp).height(48.dp).semantics {
                // Screen readers hear the state, Complete or Saved for sync, followed by the task
                // title.
                contentDescription =
                    "${NativeCopy.text(if (waiting) "Saved for sync" else "Complete", locale)}: ${task.optString("title")}"
            },
            enabled = !waiting,
            colors = ButtonDefaults.buttonColors(
                backgroundColor = ColorProvider(Color(0xFF1E22AA)),
                contentColor = ColorProvider(Color.White),
            ),
        )
        Spacer(GlanceModifier.width(8.dp))
        // Tapping the text opens the app's action link for this task id, separately from the
        // completion button.
        Column(
            GlanceModifier.defaultWeight().clickable(
                actionStartActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("meetingsday://action?taskId=${Uri.encode(task.getString("id"))}"),
                    ).setClassName(context.packageName, "${context.packageName}.MainActivity"),
                ),
            ),
        ) {
            Text(task.optString("title"), style = TextStyle(ink, 15.sp), maxLines = if (compact) 1 else 2)
            // A waiting task shows Saved for sync in place of its due text, and minimal rows hide
            // this line entirely.
            val detail = if (waiting) NativeCopy.text("Saved for sync", locale) else due(snapshot, task)
            if (!minimal && detail.isNotEmpty()) Text(detail, style = TextStyle(muted, 12.sp), maxLines = 1)
        }
        // The provider icon is skipped on compact rows and when the task has no provider key.
        if (!compact && task.has("provider")) {
            Spacer(GlanceModifier.width(6.dp))
            SourceMark(task.optString("provider"), locale)
        }
    }
}
/**
 * Redraws every instance of the three widget types, then calls scheduleWidgetRefresh.
 */
suspend fun refreshWidgets(context: Context) {
    DayWidget().updateAll(context)
    AgendaWidget().updateAll(context)
    TasksWidget().updateAll(context)
    scheduleWidgetRefresh(context)
}
