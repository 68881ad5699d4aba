/*
 * Queues items shared into the app or opened from quick-capture links until they are acknowledged.
 * accept turns an Intent into a JSON item with a random id and stores it in insertion order. json
 * returns every pending item, acknowledge removes the given ids and clear empties the queue. All
 * public methods synchronize on the object, and accept turns any exception into false.
 */
package day.meetings.snapshot

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object CaptureInbox {
    private const val consumed = "day.meetings.capture.consumed"
    private const val maxItems = 20
    private const val maxTextLength = 32_000
    private const val maxTitleLength = 400
    private val pending = LinkedHashMap<String, JSONObject>()

    @Synchronized
    fun accept(intent: Intent?): Boolean = try {
        readIntent(intent)
    } catch (_: Exception) {
        false
    }

    private fun readIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        // An Intent already marked consumed is refused, and so is any new item once 20 are
        // pending.
        if (intent.getBooleanExtra(consumed, false) || pending.size >= maxItems) return false
        val item = when {
            intent.action == Intent.ACTION_SEND && intent.type in listOf("text/plain", "text/uri-list") -> {
                // truncated compares the full text length, so a 40,000-character share stores
                // 32,000 characters with truncated true.
                val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
                JSONObject()
                    .put("source", "share").put("mimeType", intent.type).put("text", text.bounded(maxTextLength))
                    .put("title", intent.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty().bounded(maxTitleLength))
                    .put("truncated", text.length > maxTextLength)
            }

            intent.action == Intent.ACTION_VIEW && intent.data?.scheme == "meetingsday" &&
                intent.data?.host == "capture" && intent.data?.getQueryParameter("kind") in listOf("note", "task") -> {
                JSONObject().put("source", "quick").put("kind", intent.data?.getQueryParameter("kind"))
            }

            else -> return false
        }.put("id", UUID.randomUUID().toString())
        pending[item.getString("id")] = item
        // Marking the Intent and removing its text and subject makes a second accept of the same
        // Intent return false, and the shared text no longer stays on the Intent.
        intent.putExtra(consumed, true)
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.removeExtra(Intent.EXTRA_SUBJECT)
        return true
    }

    @Synchronized fun json(): String = JSONArray(pending.values.toList()).toString()

    @Synchronized fun acknowledge(ids: List<String>) { ids.forEach(pending::remove) }

    @Synchronized fun clear() = pending.clear()

    // Cuts to the limit without splitting a surrogate pair.
    private fun String.bounded(limit: Int): String {
        if (length <= limit) return this
        // With limit 400, if index 399 holds a high surrogate the result keeps 399 characters,
        // which drops the whole pair.
        val cut = limit - 1
        return substring(0, if (this[cut].isHighSurrogate()) cut else limit)
    }
}
