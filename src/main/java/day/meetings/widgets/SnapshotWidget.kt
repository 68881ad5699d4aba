/*
 * Renders a home-screen app widget with Jetpack Glance that shows one of three views of a stored
 * meetings snapshot: today's agenda, the open tasks, or the next meeting. provideGlance reads the
 * stored envelope, this widget's snapshot and the queue of pending actions once. It then picks
 * light or dark colours, schedules a refresh and composes the content. Inside provideContent, the
 * size bucket and the system font scale choose between an empty state, a one-item large-text
 * layout and a header-plus-rows layout. All content sits in a RemoteViews container whose layout
 * direction follows the envelope's locale, and most strings are passed through NativeCopy.text
 * with that locale.
 */
package day.meetings.widgets

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.defaultWeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import day.meetings.shared.NativeCopy
import day.meetings.shared.SnapshotPresentation
import day.meetings.shared.SnapshotStore
import java.time.Instant

/**
 * The surface string picks the layout: "agenda" lists meetings, "tasks" lists tasks, and "next"
 * shows the next meeting. Any other value gets the "next" body but the "Tasks" header text,
 * because the body and header checks test for different values. The class is open, so subclasses
 * can fix the surface.
 */
open class SnapshotWidget(private val surface: String) : GlanceAppWidget() {
    /**
     * In Responsive mode, Glance composes the content once for each listed size, and the launcher
     * shows the closest fit. LocalSize.current is therefore one of these four sizes, not the exact
     * cell size, so the thresholds below (130, 180, 220, 230, 300 dp) compare against these
     * buckets. For example, 180x110 is compact and 240x180 is wide and not compact.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            DpSize(120.dp, 80.dp),
            DpSize(180.dp, 110.dp),
            DpSize(240.dp, 180.dp),
            DpSize(320.dp, 320.dp),
        ),
    )

    /**
     * Everything read before provideContent is captured once per update. Colours, locale and
     * pending actions therefore reflect the state at that moment, not later configuration changes.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val envelope = SnapshotStore.read(context)
        // A GlanceId that is not an AppWidgetId maps to -1, and that id is still passed to
        // WidgetPreferences for both the snapshot lookup and the configuration checks.
        val widgetId = (id as? AppWidgetId)?.appWidgetId ?: -1
        val snapshot = WidgetPreferences.snapshot(context, widgetId, envelope)
        val nextEvent = SnapshotPresentation.next(snapshot)
        // Null when there is no snapshot or no "tasks" array. Every task branch below treats null
        // the same as an empty array.
        val openTasks = snapshot?.optJSONArray("tasks")
        val pending = SnapshotStore.actions(context)
        // The null fallback means a missing envelope or a missing "locale" key both yield null,
        // which is handed unchanged to NativeCopy.
        val locale = envelope?.optString("locale", null)
        // Dark mode is detected from the night bits of uiMode alone, and each colour below is
        // chosen from a dark and light pair on that flag.
        val isDark =
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val primary = ColorProvider(Color(if (isDark) 0xFFF7F7FA else 0xFF171722))
        val muted = ColorProvider(Color(if (isDark) 0xFFB4B4C4 else 0xFF626273))
        val accent = ColorProvider(Color(if (isDark) 0xFFB3B4FF else 0xFF1E22AA))
        // Runs on every update, before any content is composed, so a refresh is scheduled even
        // when the widget ends up showing an empty state.
        scheduleWidgetRefresh(context)
        provideContent {
            val size = LocalSize.current
            // Compact means either dimension is small: height under 130 or width under 180. It
            // shrinks the padding, spacing and row counts, and it hides the gear, the later
            // meeting and the extra task.
            val compact = size.height.value < 130f || size.width.value < 180f
            val wide = size.width.value >= 230f
            // Font scales below 1 are raised to 1, so small system fonts never increase the row
            // budget beyond the default estimate.
            val fontScale = context.resources.configuration.fontScale.coerceAtLeast(1f)
            // Each row is assumed to need 62 dp times the font scale, after 58 dp is reserved for
            // the header and padding, and the result is clamped to between 1 and 5. At height 250
            // and scale 1.0: (250-58)/62 = 3.09 gives 3 rows. At scale 1.3 it gives 192/80.6 = 2
            // rows. At height 80 the raw 0 becomes 1, and at height 400 the raw 5.5 gives 5.
            val visibleRows =
                maxOf(1, ((size.height.value - 58) / (62 * fontScale)).toInt()).coerceAtMost(5)
            val configure = actionStartActivity(WidgetPreferences.configurationIntent(context, widgetId))
            // Large text means a font scale of 1.4 or more in a bucket under 220 dp tall. That
            // case swaps the header-plus-rows layout for a single item.
            val largeText = fontScale >= 1.4f && size.height.value < 220f
            // Glance has no layout-direction modifier, so a RemoteViews container is inflated and
            // setLayoutDirection is called on its widget_content view. RTL locales, as judged by
            // NativeCopy.isRightToLeft, then mirror everything nested inside.
            val direction =
                RemoteViews(context.packageName, R.layout.widget_direction_container).apply {
                    setInt(
                        R.id.widget_content,
                        "setLayoutDirection",
                        if (NativeCopy.isRightToLeft(locale)) {
                            View.LAYOUT_DIRECTION_RTL
                        } else {
                            View.LAYOUT_DIRECTION_LTR
                        },
                    )
                }
            // The Glance tree below becomes the children of the widget_content view, which is the
            // view whose direction was just set.
            AndroidRemoteViews(direction, R.id.widget_content, GlanceModifier.fillMaxSize()) {
                Column(
                    modifier = GlanceModifier.fillMaxSize()
                        .background(Color(if (isDark) 0xFF111119 else 0xFFF7F7FA))
                        .padding(if (compact) 8.dp else 16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Order matters: a missing snapshot is checked first, so "edit" or "refresh"
                    // always wins over the per-surface empty checks. The "next" surface counts as
                    // empty only when there is neither a next event nor any open task, because it
                    // can fall back to showing a task.
                    val emptyReason = when {
                        snapshot == null ->
                            if (WidgetPreferences.needsConfiguration(context, widgetId, envelope)) {
                                "edit"
                            } else {
                                "refresh"
                            }
                        surface == "agenda" && SnapshotPresentation.agenda(snapshot).isEmpty() ->
                            "agenda"
                        surface == "tasks" && (openTasks == null || openTasks.length() == 0) ->
                            "tasks"
                        surface == "next" && nextEvent == null &&
                            (openTasks == null || openTasks.length() == 0) -> "next"
                        else -> null
                    }
                    if (emptyReason != null) {
                        // Each empty kind gets its own tap target. "edit" opens widget
                        // configuration, "refresh" opens the app, and the surface-specific kinds
                        // open the matching destination for this surface.
                        val emptyAction = when (emptyReason) {
                            "edit" -> configure
                            "refresh" -> open(context)
                            else -> openDestination(context, surface)
                        }
                        EmptyWidget(
                            kind = emptyReason,
                            locale = locale,
                            height = size.height.value,
                            fontScale = fontScale,
                            dark = isDark,
                            ink = primary,
                            muted = muted,
                            action = emptyAction,
                        )
                    } else if (largeText) {
                        // The large-text layout shows at most one item, chosen per surface, so the
                        // enlarged text stays inside the short bucket.
                        val firstTask = openTasks?.optJSONObject(0)
                        if (snapshot == null) {
                            val needsEdit =
                                WidgetPreferences.needsConfiguration(context, widgetId, envelope)
                            Text(
                                NativeCopy.text(
                                    if (needsEdit) {
                                        "Edit widget to choose a calendar"
                                    } else {
                                        "Open app to refresh"
                                    },
                                    locale,
                                ),
                                GlanceModifier.clickable(if (needsEdit) configure else open(context)),
                                TextStyle(color = primary, fontSize = 14.sp),
                                maxLines = if (size.height.value >= 110f) 2 else 1,
                            )
                        } else if (surface == "tasks" || surface == "next" && nextEvent == null && firstTask != null) {
                            if (firstTask != null) {
                                // Pending when flagged on the task or queued as an unsynced action.
                                val waiting =
                                    firstTask.optBoolean("pending") ||
                                        (0 until pending.length()).any { pendingIndex ->
                                            pending.getJSONObject(pendingIndex)
                                                .optString("accountId") ==
                                                snapshot.getString("accountId") &&
                                                pending.getJSONObject(pendingIndex)
                                                    .optString("taskId") == firstTask.getString("id")
                                        }
                                TaskRow(
                                    context,
                                    snapshot,
                                    firstTask,
                                    waiting,
                                    primary,
                                    muted,
                                    true,
                                    true,
                                )
                            } else {
                                Text(
                                    NativeCopy.text("No open tasks", locale),
                                    GlanceModifier.clickable(open(context)),
                                    TextStyle(color = primary, fontSize = 15.sp),
                                    maxLines = 1,
                                )
                            }
                        } else if (surface == "agenda") {
                            val first = SnapshotPresentation.agenda(snapshot).firstOrNull()
                            if (first != null) {
                                // Only the first agenda entry is shown here, whatever the height.
                                MeetingRow(context, snapshot, first, primary, muted, wide)
                            } else {
                                Text(
                                    NativeCopy.text("No meetings today", locale),
                                    GlanceModifier.clickable(open(context)),
                                    TextStyle(color = primary, fontSize = 15.sp),
                                    maxLines = 1,
                                )
                            }
                        } else if (nextEvent != null) {
                            // The title line is always shown. The time line below is added only
                            // when the bucket is at least 100 dp tall.
                            Text(
                                nextEvent.optString("title"),
                                GlanceModifier.clickable(openMeeting(context, nextEvent)),
                                TextStyle(color = primary, fontSize = 16.sp, fontWeight = FontWeight.Medium),
                                maxLines = 1,
                            )
                            if (size.height.value >= 100f) {
                                Text(
                                    meetingTime(snapshot, nextEvent, false),
                                    style = TextStyle(color = muted, fontSize = 12.sp),
                                    maxLines = 1,
                                )
                            }
                        } else {
                            // Reached on the next surface when there is no next event and no
                            // qualifying task.
                            Text(
                                NativeCopy.text("Room for what matters", locale),
                                GlanceModifier.clickable(open(context)),
                                TextStyle(color = primary, fontSize = 15.sp),
                                maxLines = 1,
                            )
                        }
                    } else {
                        // Header row: the next surface shows a logo, and the others show a
                        // localized title in the accent colour. Both take the remaining width,
                        // which pushes the gear to the trailing edge.
                        Row(
                            GlanceModifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (surface == "next") {
                                // Wide buckets (width of 230 or more) get the 108 dp wordmark, and
                                // narrower ones get the 18 dp symbol. Both are 18 dp tall, and
                                // tapping either opens the app.
                                Image(
                                    provider = ImageProvider(
                                        if (wide) {
                                            R.drawable.meetings_wordmark
                                        } else {
                                            R.drawable.meetings_symbol
                                        },
                                    ),
                                    contentDescription = "meetings.day",
                                    modifier = GlanceModifier.width(if (wide) 108.dp else 18.dp)
                                        .height(18.dp)
                                        .clickable(open(context)),
                                )
                                Spacer(GlanceModifier.defaultWeight())
                            } else {
                                Text(
                                    NativeCopy.text(
                                        when (surface) {
                                            "agenda" -> "Today agenda"
                                            else -> "Tasks"
                                        },
                                        locale,
                                    ),
                                    GlanceModifier.defaultWeight(),
                                    TextStyle(color = accent, fontSize = 12.sp, fontWeight = FontWeight.Medium),
                                    maxLines = 1,
                                )
                            }
                            // The gear needs a non-compact bucket at least 220 dp tall. Its 44 dp
                            // square keeps a usable touch target even though the glyph is 20 sp.
                            if (!compact && size.height.value >= 220f) {
                                // Gear opens the widget configuration screen.
                                Text(
                                    "\u2699",
                                    GlanceModifier.width(44.dp).height(44.dp).clickable(configure)
                                        .semantics {
                                            contentDescription = NativeCopy.text("Choose Widget Content", locale)
                                        },
                                    TextStyle(color = muted, fontSize = 20.sp),
                                )
                            }
                        }
                        // The gap between header and body tracks the compact padding, at 4 dp
                        // against 8 dp.
                        Spacer(GlanceModifier.height(if (compact) 4.dp else 8.dp))
                        if (snapshot == null) {
                            val needsEdit =
                                WidgetPreferences.needsConfiguration(context, widgetId, envelope)
                            Text(
                                NativeCopy.text(
                                    if (needsEdit) {
                                        "Edit widget to choose a calendar"
                                    } else {
                                        "Open app to refresh"
                                    },
                                    locale,
                                ),
                                GlanceModifier.clickable(if (needsEdit) configure else open(context)),
                                TextStyle(color = primary, fontSize = if (compact) 14.sp else 18.sp),
                                maxLines = if (compact) 2 else 3,
                            )
                        } else if (surface == "agenda") {
                            val agenda = SnapshotPresentation.agenda(snapshot)
                            if (agenda.isEmpty()) {
                                Text(
                                    NativeCopy.text("No meetings today", locale),
                                    GlanceModifier.clickable(open(context)),
                                    TextStyle(color = primary, fontSize = 16.sp),
                                    maxLines = 2,
                                )
                            }
                            // Compact buckets show one meeting, and others show up to visibleRows,
                            // which is already capped at 5. The forEach runs zero times on an
                            // empty agenda, so only the "No meetings today" text appears.
                            agenda.take(if (compact) 1 else visibleRows).forEach { meeting ->
                                MeetingRow(context, snapshot, meeting, primary, muted, wide)
                            }
                        } else if (surface == "tasks") {
                            if (openTasks == null || openTasks.length() == 0) {
                                Text(
                                    NativeCopy.text("No open tasks", locale),
                                    GlanceModifier.clickable(open(context)),
                                    TextStyle(color = primary, fontSize = 16.sp),
                                    maxLines = 2,
                                )
                            }
                            // The count is the smallest of the task count, the row budget and 5.
                            // It is 0 when openTasks is null, so the body never runs in that
                            // case.
                            repeat(minOf(openTasks?.length() ?: 0, if (compact) 1 else visibleRows, 5)) { index ->
                                val task = openTasks!!.getJSONObject(index)
                                // A task counts as waiting if it carries its own pending flag, or
                                // if a queued action matches both the snapshot's accountId and
                                // this task's id. Matching on both keeps a task id from another
                                // account from marking this one.
                                val waiting =
                                    task.optBoolean("pending") ||
                                        (0 until pending.length()).any { pendingIndex ->
                                            pending.getJSONObject(pendingIndex)
                                                .optString("accountId") ==
                                                snapshot.getString("accountId") &&
                                                pending.getJSONObject(pendingIndex)
                                                    .optString("taskId") == task.getString("id")
                                        }
                                // Buckets under 100 dp tall skip TaskRow and draw a plain title
                                // with an optional status line. Each title gets its own deep link.
                                if (size.height.value < 100f) {
                                    // The task id is URI-encoded into the taskId query parameter,
                                    // and the intent is pinned to MainActivity in this package.
                                    // The tap therefore reaches the app's own activity.
                                    val taskIntent =
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(
                                                "meetingsday://action?taskId=${Uri.encode(task.getString("id"))}",
                                            ),
                                        ).setClassName(context.packageName, "${context.packageName}.MainActivity")
                                    Text(
                                        task.optString("title"),
                                        GlanceModifier.clickable(actionStartActivity(taskIntent)),
                                        TextStyle(color = primary, fontSize = 15.sp),
                                        maxLines = 1,
                                    )
                                    // Waiting tasks show the localized "Saved for sync" text
                                    // instead of the due text. When due returns an empty string,
                                    // the status line is left out.
                                    val status = if (waiting) {
                                        NativeCopy.text("Saved for sync", locale)
                                    } else {
                                        due(snapshot, task)
                                    }
                                    if (status.isNotEmpty()) {
                                        Text(
                                            status,
                                            style = TextStyle(color = muted, fontSize = 12.sp),
                                            maxLines = 1,
                                        )
                                    }
                                } else {
                                    // The compact flag is passed through, so TaskRow gets the same
                                    // compact decision as the rest of the layout.
                                    TaskRow(context, snapshot, task, waiting, primary, muted, compact)
                                }
                            }
                        } else {
                            // This final branch covers "next" and any other surface value that is
                            // not "agenda" or "tasks".
                            if (nextEvent != null) {
                                if (compact) {
                                    Text(
                                        nextEvent.optString("title"),
                                        GlanceModifier.clickable(openMeeting(context, nextEvent)),
                                        TextStyle(color = primary, fontSize = 16.sp, fontWeight = FontWeight.Medium),
                                        maxLines = 1,
                                    )
                                    if (fontScale < 1.4f || size.height.value >= 110f) {
                                        Text(
                                            meetingTime(snapshot, nextEvent, false),
                                            style = TextStyle(color = muted, fontSize = 12.sp),
                                            maxLines = 1,
                                        )
                                    }
                                } else {
                                    // In non-compact buckets the next meeting gets a full
                                    // MeetingRow. Its last flag is true only for buckets at least
                                    // 220 dp tall with a font scale under 1.5.
                                    MeetingRow(
                                        context,
                                        snapshot,
                                        nextEvent,
                                        primary,
                                        muted,
                                        wide,
                                        true,
                                        size.height.value >= 220f && fontScale < 1.5f,
                                    )
                                }
                            } else {
                                Text(
                                    NativeCopy.text("Room for what matters", locale),
                                    GlanceModifier.clickable(open(context)),
                                    TextStyle(color = primary, fontSize = if (compact) 16.sp else 18.sp),
                                    maxLines = if (compact) 1 else 2,
                                )
                            }
                            // Only tall buckets (300 dp or more) at a modest font scale add one
                            // later meeting below the next one.
                            if (!compact && size.height.value >= 300f && fontScale < 1.5f) {
                                // Drops the next event itself, by id, and any meeting whose endsAt
                                // has passed. An endsAt that is missing or unparsable counts as
                                // false through runCatching, so that meeting is dropped rather
                                // than failing the whole update.
                                val laterMeetings = SnapshotPresentation.agenda(snapshot)
                                    .filter {
                                        it.optString("id") != nextEvent?.optString("id") &&
                                            runCatching {
                                                Instant.parse(it.getString("endsAt")).isAfter(Instant.now())
                                            }.getOrDefault(false)
                                    }
                                laterMeetings.take(1).forEach { meeting ->
                                    MeetingRow(context, snapshot, meeting, primary, muted, wide)
                                }
                            }
                            // A first open task is appended below the meeting area when the bucket
                            // is tall enough. The height needed rises from 180 to 280 dp at font
                            // scales of 1.4 and above. For example, a 240x180 bucket at scale 1.0
                            // shows it, but the same bucket at scale 1.4 does not.
                            if (!compact && openTasks != null && openTasks.length() > 0 &&
                                size.height.value >= if (fontScale >= 1.4f) 280f else 180f
                            ) {
                                val firstTask = openTasks.getJSONObject(0)
                                val waiting =
                                    firstTask.optBoolean("pending") ||
                                        (0 until pending.length()).any { pendingIndex ->
                                            pending.getJSONObject(pendingIndex).optString("accountId") ==
                                                snapshot.getString("accountId") &&
                                                pending.getJSONObject(pendingIndex).optString("taskId") ==
                                                firstTask.getString("id")
                                        }
                                // TaskRow's compact flag is true for buckets under 220 dp, so the
                                // extra task is drawn smaller in the 180 dp bucket than in the 320
                                // dp one.
                                TaskRow(context, snapshot, firstTask, waiting, primary, muted, size.height.value < 220f)
                            }
                        }
                    }
                }
            }
        }
    }
}
