/*
 * Keeps each widget's chosen account, calendar and title visibility as a JSON string in private
 * shared preferences, keyed by the widget id. Every read and write of that store runs under one
 * shared lock. configure checks a choice against the stored snapshot before saving it. snapshot
 * accepts only a schema-1 snapshot that has not expired, gives a widget a default choice on first
 * use, and passes the choice to WidgetContentProjection.
 */
package day.meetings.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import day.meetings.shared.SnapshotStore
import java.time.Instant
import org.json.JSONObject

internal object WidgetPreferences {
    data class Selection(val accountId: String, val calendarId: String, val showTitles: Boolean)

    private val lock = Any()
    private fun preferences(context: Context) =
        context.getSharedPreferences("meetings.widgets.configuration", Context.MODE_PRIVATE)

    /**
     * Returns null when no entry exists or the stored JSON lacks accountId or calendarId; a
     * missing showTitles reads as false.
     */
    fun selection(context: Context, appWidgetId: Int): Selection? = synchronized(lock) {
        val raw = preferences(context).getString(appWidgetId.toString(), null) ?: return null
        runCatching {
            JSONObject(raw).run { Selection(getString("accountId"), getString("calendarId"), optBoolean("showTitles")) }
        }.getOrNull()
    }

    /**
     * commit writes synchronously and returns false on failure, so callers can report the result;
     * every caller already holds the lock.
     */
    private fun save(context: Context, appWidgetId: Int, value: Selection): Boolean =
        preferences(context).edit().putString(
            appWidgetId.toString(),
            JSONObject()
                .put("accountId", value.accountId)
                .put("calendarId", value.calendarId)
                .put("showTitles", value.showTitles)
                .toString()
        ).commit()

    fun configure(
        context: Context,
        appWidgetId: Int,
        accountId: String,
        calendarId: String,
        showTitles: Boolean
    ): Boolean = synchronized(lock) {
        // Non-positive widget ids and blank ids are rejected before the snapshot is read.
        if (
            appWidgetId <= 0 ||
            accountId.isBlank() ||
            calendarId.isBlank()
        ) return false
        val snapshot = SnapshotStore.read(context) ?: return false
        if (!WidgetContentProjection.canConfigure(snapshot, accountId, calendarId)) return false
        // Titles stay shown only if both the caller and the snapshot allow them: a request for
        // true with a snapshot value of false stores false.
        save(
            context,
            appWidgetId,
            Selection(accountId, calendarId, showTitles && snapshot.optBoolean("showTitles"))
        )
    }

    /**
     * All ids are removed in one edit with a single commit, and its result is returned.
     */
    fun remove(context: Context, appWidgetIds: IntArray): Boolean = synchronized(lock) {
        val editor = preferences(context).edit()
        appWidgetIds.forEach { editor.remove(it.toString()) }
        editor.commit()
    }

    fun configurationIntent(context: Context, appWidgetId: Int): Intent =
        Intent(context, WidgetConfigurationActivity::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

    fun needsConfiguration(
        context: Context,
        appWidgetId: Int,
        fullSnapshot: JSONObject?
    ): Boolean {
        // A widget with no readable entry, or no snapshot at all, never asks for reconfiguration.
        val selection = selection(context, appWidgetId) ?: return false
        val snapshot = fullSnapshot ?: return false
        return selection.accountId != snapshot.optString("accountId") ||
            !WidgetContentProjection.available(snapshot, selection.calendarId)
    }

    fun snapshot(context: Context, appWidgetId: Int, fullSnapshot: JSONObject?): JSONObject? = synchronized(lock) {
        if (appWidgetId <= 0 || fullSnapshot == null || fullSnapshot.optInt("schemaVersion") != 1) return null
        val now = Instant.now()
        // A missing or unparseable expiresAt counts as expired.
        if (!runCatching { Instant.parse(fullSnapshot.getString("expiresAt")).isAfter(now) }.getOrDefault(false)) {
            return null
        }
        val key = appWidgetId.toString()
        // A widget without any stored entry gets the snapshot's account with all calendars and hidden titles.
        val selection = selection(context, appWidgetId) ?: run {
            // An entry that exists but cannot be parsed returns null instead of being overwritten
            // with the default.
            if (preferences(context).contains(key)) return null
            val value = Selection(fullSnapshot.getString("accountId"), "all", false)
            // If the default cannot be saved, nothing is shown.
            if (!save(context, appWidgetId, value)) return null
            value
        }
        WidgetContentProjection.project(
            fullSnapshot,
            selection.accountId,
            selection.calendarId,
            selection.showTitles,
            now
        )
    }
}
