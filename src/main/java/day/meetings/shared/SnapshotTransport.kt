/*
 * Produces the copy of a snapshot sent to the watch. The string overload parses, calls the object
 * overload and serializes the result. The object overload works on a copy in a fixed order: apply
 * the projection, drop deviceOnly entries, strip the projection keys, remove preparation tasks
 * when titles are hidden, then cap tasks.
 */
package day.meetings.shared

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the watch-facing copy of a snapshot: applies the watch projection when present,
 * drops entries marked `deviceOnly` and trims the task list.
 */
object SnapshotTransport {
    fun forWatch(json: String): String = forWatch(JSONObject(json)).toString()

    fun forWatch(snapshot: JSONObject): JSONObject {
        // Reserializing gives a separate object, so the puts and removes below leave the caller's
        // snapshot unchanged.
        val output = JSONObject(snapshot.toString())
        // With version 1, a missing watchAgenda becomes an empty agenda and a missing
        // watchNextMeeting becomes a null next meeting. Preparation is replaced only when the
        // watchPreparation key exists.
        if (output.optInt("watchProjectionVersion") == 1) {
            output.put("agenda", output.optJSONArray("watchAgenda") ?: JSONArray())
            output.put("nextMeeting", output.optJSONObject("watchNextMeeting") ?: JSONObject.NULL)
            if (output.has("watchPreparation")) {
                output.put("preparation", output.optJSONObject("watchPreparation") ?: JSONObject.NULL)
            }
        }

        listOf("agenda", "widgetMeetings", "widgetCalendars").forEach { key ->
            val array = output.optJSONArray(key) ?: return@forEach
            val retained = (0 until array.length())
                .map { array.get(it) }
                .filterNot { it is JSONObject && it.optBoolean("deviceOnly") }
            output.put(key, JSONArray(retained))
        }

        val next = output.optJSONObject("nextMeeting")
        if (next?.optBoolean("deviceOnly") == true) output.put("nextMeeting", JSONObject.NULL)

        listOf(
            "watchProjectionVersion", "watchAgenda", "watchNextMeeting", "watchPreparation",
        ).forEach(output::remove)

        if (!output.optBoolean("showTitles")) {
            output.optJSONObject("preparation")?.remove("tasks")
        }

        // Keeps the first five tasks; a list of three stays whole.
        output.optJSONArray("tasks")?.let { array ->
            output.put("tasks", JSONArray((0 until minOf(array.length(), 5)).map { array.get(it) }))
        }
        return output
    }
}
