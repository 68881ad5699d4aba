/*
 * Chooses the next widget refresh time as the earliest meeting boundary, next local midnight or
 * expiry that falls after now and no later than expiry.
 */
package day.meetings.widgets

import java.time.Instant
import java.time.ZoneId

internal object WidgetRefreshPlan {
    fun nextRefreshMillis(
        now: Instant,
        expiry: Instant,
        meetingBoundaries: List<Instant>,
        zone: ZoneId
    ): Long? {
        if (!expiry.isAfter(now)) return null
        val nextMidnight = now.atZone(zone)
            .toLocalDate()
            .plusDays(1)
            .atStartOfDay(zone)
            .toInstant()
        // With now at 10:00, expiry at 18:00 and boundaries at 09:00 and 11:30, the result is
        // 11:30.
        return (meetingBoundaries + nextMidnight + expiry)
            .filter { it.isAfter(now) && !it.isAfter(expiry) }
            .minOrNull()
            ?.toEpochMilli()
    }
}
