/*
 * Reduces the full shared snapshot to the JSON one widget renders, for a given account, calendar
 * id or "all", and title choice. canConfigure checks schema version, account, calendar
 * availability and an unexpired expiresAt, and project returns null when any check fails.
 * Otherwise project copies the snapshot, trims tasks, rebuilds the agenda and next meeting for a
 * single calendar, swaps titles for placeholder copy unless both snapshot and caller allow them,
 * and strips the per-calendar and watch fields.
 */
package day.meetings.widgets

import day.meetings.shared.NativeCopy
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object WidgetContentProjection {
  /**
   * "all" is always available; a specific id needs context version 1 and a matching row in
   * widgetCalendars.
   */
  fun available(snapshot: JSONObject, calendarId: String): Boolean =
    calendarId == "all" ||
      (
        snapshot.optInt("widgetContextVersion") == 1 &&
          snapshot.optJSONArray("widgetCalendars").rows().any {
            it.optString("id") == calendarId
          }
        )

  /**
   * A null array yields an empty list and entries that are not objects are skipped.
   */
  private fun JSONArray?.rows(): List<JSONObject> = buildList {
    val array = this@rows ?: return@buildList
    for (index in 0 until array.length()) array.optJSONObject(index)?.let(::add)
  }

  /**
   * A missing or unparseable expiresAt counts as expired because runCatching falls back to false.
   */
  fun canConfigure(
    fullSnapshot: JSONObject,
    accountId: String,
    calendarId: String,
    now: Instant = Instant.now(),
  ): Boolean =
    fullSnapshot.optInt("schemaVersion") == 1 &&
      fullSnapshot.optString("accountId") == accountId &&
      available(fullSnapshot, calendarId) &&
      runCatching { Instant.parse(fullSnapshot.getString("expiresAt")).isAfter(now) }
        .getOrDefault(false)

  fun project(
    fullSnapshot: JSONObject,
    accountId: String,
    calendarId: String,
    revealTitles: Boolean,
    now: Instant = Instant.now(),
  ): JSONObject? {
    if (!canConfigure(fullSnapshot, accountId, calendarId, now)) return null
    // Round-tripping through a string gives an independent copy, so the edits below leave
    // fullSnapshot untouched.
    val projected = JSONObject(fullSnapshot.toString())
    projected.put(
      "tasks",
      JSONArray(
        projected.optJSONArray("tasks").rows()
          .filter {
            // Keeps the first five matching tasks in their stored order.
            calendarId == "all" ||
              it.optString("calendarKey") == calendarId
          }
          .take(5),
      ),
    )
    if (calendarId != "all") {
      // Meetings are sorted by their startsAt text; the agenda then takes the first six flagged
      // onAgenda.
      val meetings = projected.optJSONArray("widgetMeetings").rows()
        .filter { it.optString("calendarKey") == calendarId }
        .sortedBy { it.optString("startsAt") }
      projected.put("agenda", JSONArray(meetings.filter { it.optBoolean("onAgenda") }.take(6)))
      val upcoming = meetings.filter {
        // A meeting counts as upcoming only while its end is after now; an unparseable end drops
        // it.
        runCatching { Instant.parse(it.getString("endsAt")).isAfter(now) }.getOrDefault(false)
      }
      // Prefers the first upcoming timed meeting, then the first upcoming all-day one, else JSON
      // null.
      projected.put(
        "nextMeeting",
        upcoming.firstOrNull { !it.optBoolean("allDay") } ?: upcoming.firstOrNull() ?: JSONObject.NULL,
      )
      // Preparation is dropped for a single calendar.
      projected.remove("preparation")
    }
    val showTitles = fullSnapshot.optBoolean("showTitles") && revealTitles
    projected.put("showTitles", showTitles)
    // Hidden titles are replaced with localized placeholders, and preparation loses its task list.
    if (!showTitles) {
      projected.optJSONObject("preparation")?.remove("tasks")
      val locale = fullSnapshot.optString("locale", null)
      projected.optJSONObject("nextMeeting")
        ?.put("title", NativeCopy.text("Upcoming meeting", locale))
      projected.optJSONArray("agenda").rows().forEach {
        it.put("title", NativeCopy.text("Upcoming meeting", locale))
      }
      projected.optJSONArray("tasks").rows()
        .forEach { it.put("title", NativeCopy.text("Open task", locale)) }
    }
    // The source calendar and meeting lists and all watch fields are removed from the widget copy.
    projected.remove("widgetCalendars")
    projected.remove("widgetMeetings")
    projected.remove("watchProjectionVersion")
    projected.remove("watchAgenda")
    projected.remove("watchNextMeeting")
    projected.remove("watchPreparation")
    return projected
  }
}
