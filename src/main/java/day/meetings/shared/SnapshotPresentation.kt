/*
 * Turns a JSON snapshot into display values, with zone and locale falling back to system defaults
 * and feeding the time, agenda, next and number formatters. next builds on agenda, so it shares
 * agenda's date check against the snapshot's zone.
 */
package day.meetings.shared

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.min
import org.json.JSONObject

object SnapshotPresentation {
    /**
     * A null snapshot, a missing timeZone (read as an empty string) or an unknown ID makes
     * ZoneId.of throw, so the system zone is used.
     */
    fun zone(snapshot: JSONObject?): ZoneId = runCatching { ZoneId.of(snapshot?.optString("timeZone")) }.getOrElse { ZoneId.systemDefault() }

    fun locale(snapshot: JSONObject?): Locale = Locale.forLanguageTag(snapshot?.optString("locale", null) ?: Locale.getDefault().toLanguageTag())

    fun time(snapshot: JSONObject?, value: String): String = runCatching {
        // An unparseable value yields an empty string, not an exception.
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale(snapshot)).withZone(zone(snapshot)).format(Instant.parse(value))
    }.getOrDefault("")

    // The agenda only counts when it was captured for the current day in the snapshot's zone; at most six entries.
    fun agenda(snapshot: JSONObject?, now: Instant = Instant.now()): List<JSONObject> {
        // Compares ISO dates as strings, e.g. agendaDate "2024-05-01" matches only while now falls
        // on that local date.
        if (snapshot?.optString("agendaDate") != now.atZone(zone(snapshot)).toLocalDate().toString()) return emptyList()
        val array = snapshot?.optJSONArray("agenda") ?: return emptyList()
        return (0 until min(array.length(), 6)).map { array.getJSONObject(it) }
    }

    // Earliest meeting that has not ended yet, preferring ones that are not all-day.
    fun next(snapshot: JSONObject?, now: Instant = Instant.now()): JSONObject? {
        val candidates = (agenda(snapshot, now) + listOfNotNull(snapshot?.optJSONObject("nextMeeting")))
            .filter { runCatching { Instant.parse(it.getString("endsAt")).isAfter(now) }.getOrDefault(false) }
            .sortedBy { it.optString("startsAt") }
        return candidates.firstOrNull { !it.optBoolean("allDay") } ?: candidates.firstOrNull()
    }

    fun number(snapshot: JSONObject?, value: Int): String = NumberFormat.getIntegerInstance(locale(snapshot)).format(value)
}
