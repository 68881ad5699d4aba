package day.meetings.shared

import android.content.Context
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The snapshot that JavaScript hands over, and the queue of actions that the widgets and the
 * watch add for JavaScript to sync. Public reads and writes go through one lock.
 */
object SnapshotStore {
    private val lock = Any()
    private fun preferences(context: Context) =
        context.getSharedPreferences("meetings.snapshot", Context.MODE_PRIVATE)

    /**
     * JSON that does not parse throws before anything is written.
     */
    fun save(context: Context, json: String) = synchronized(lock) {
        JSONObject(json)
        preferences(context).edit().putString("snapshot", json).commit()
    }

    fun read(context: Context): JSONObject? = synchronized(lock) {
        preferences(context).getString("snapshot", null)?.let(::JSONObject)
    }

    fun accountId(context: Context): String? = read(context)?.optString("accountId")

    fun clear(context: Context) = synchronized(lock) {
        preferences(context).edit().remove("snapshot").commit()
    }

    /** Oldest first. */
    fun actions(context: Context): JSONArray = synchronized(lock) {
        JSONArray(preferences(context).getString("actions", "[]"))
    }

    private fun write(context: Context, actions: List<JSONObject>) =
        preferences(context).edit().putString("actions", JSONArray(actions).toString()).commit()

    private fun queued(context: Context): List<JSONObject> =
        actions(context).let { array -> List(array.length()) { array.getJSONObject(it) } }

    /** An id already queued is not queued again. */
    fun append(context: Context, action: JSONObject) = synchronized(lock) {
        val existing = queued(context)
        if (existing.none { it.optString("id") == action.getString("id") }) write(context, existing + action)
    }

    fun complete(context: Context, taskId: String, accountId: String, version: Int) = synchronized(lock) {
        check(accountId(context) == accountId) { "The task belongs to another account." }
        append(
            context,
            JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("type", "completeTask")
                .put("taskId", taskId)
                .put("accountId", accountId)
                .put("version", version)
                .put("createdAt", Instant.now().toString()),
        )
    }

    /** Unknown ids are ignored. */
    fun acknowledge(context: Context, ids: List<String>) = synchronized(lock) {
        write(context, queued(context).filterNot { it.optString("id") in ids })
    }
}
