/*
 * Stores wrist audio recordings in a no-backup app directory. Each recording is a lowercase
 * UUID-named .m4a and .json pair, and the directory also holds a shared receipts.json list and an
 * owner.txt naming the account the directory belongs to. A recording is opened by begin and
 * measured and hashed by finish, or it arrives whole through receive, which checks the declared
 * size and SHA-256 before moving it into place. Acknowledging an item, here or through
 * receiveReceipt, writes an uploaded or discarded receipt and deletes the pair; pendingReceipts
 * hands out receipts not yet marked transported. Most public methods hold the single audioLock and
 * refuse to act for an account other than the current snapshot's.
 */
package day.meetings.shared

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.AtomicFile
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared monitor for every synchronized block below; JVM monitors are reentrant, so begin calling
 * items or acknowledge calling remove while holding it does not block.
 */
private val audioLock = Any()

object AudioCaptureStore {
    // Upper bound of 25,165,824 bytes applied to recorded, hashed and received audio.
    const val MAX_BYTES = 24 * 1024 * 1024
    const val MAX_SECONDS = 30 * 60

    // check throws IllegalStateException if the directory neither exists nor can be created.
    private fun root(context: Context): File =
        File(context.noBackupFilesDir, "PrivateWristAudio").apply {
            check(isDirectory || mkdirs())
        }

    // UUID.fromString throws on malformed input, so require(validId(...)) fails with
    // IllegalArgumentException either way. A parseable but non-canonical string returns false
    // because its canonical form differs, while uppercase input passes because the comparison uses
    // the lowercased id.
    private fun validId(id: String): Boolean =
        UUID.fromString(id).toString() == id.lowercase(Locale.ROOT)

    // Ids are lowercased, so differently cased forms of one UUID map to the same file.
    fun file(context: Context, id: String): File {
        require(validId(id))
        return File(root(context), "${id.lowercase(Locale.ROOT)}.m4a")
    }

    private fun metadata(context: Context, id: String): File {
        require(validId(id))
        return File(root(context), "${id.lowercase(Locale.ROOT)}.json")
    }

    // Readers see either the old or the new content; on any failure the partial write is discarded
    // and the error rethrown.
    private fun atomic(file: File, value: String) {
        val storage = AtomicFile(file)
        val stream = storage.startWrite()
        try {
            stream.write(value.toByteArray())
            storage.finishWrite(stream)
        } catch (failure: Throwable) {
            storage.failWrite(stream)
            throw failure
        }
    }

    // Skips metadata files of 8 KiB or more, receipts.json, and unparsable or other-account
    // entries, and a null directory listing yields an empty list; results are ordered by the
    // recordedAt string.
    fun items(context: Context, accountId: String): List<JSONObject> = synchronized(audioLock) {
        root(context).listFiles()
            ?.filter { it.extension == "json" && it.name != "receipts.json" && it.length() < 8_192L }
            ?.mapNotNull { runCatching { JSONObject(it.readText()).takeIf { item -> item.getString("accountId") == accountId } }.getOrNull() }
            ?.sortedBy { it.optString("recordedAt") }
            .orEmpty()
    }

    // Caps pending work at three: fewer than three metadata entries for this account and fewer
    // than three .m4a files in total, otherwise IllegalStateException.
    private fun room(context: Context, accountId: String) {
        check(items(context, accountId).size < 3 &&
            (root(context).listFiles()?.count { it.extension == "m4a" } ?: 0) < 3) { "Pending recordings" }
    }

    fun begin(context: Context, accountId: String, meetingId: String): JSONObject = synchronized(audioLock) {
        require(SnapshotStore.read(context)?.optString("accountId") == accountId)
        require(validId(meetingId))
        room(context, accountId)
        val id = UUID.randomUUID().toString()
        val now = Instant.now().toString()
        val item = JSONObject()
            .put("id", id)
            .put("accountId", accountId)
            .put("meetingId", meetingId)
            .put("source", "wear-os")
            .put("filename", "meeting-$id.m4a")
            .put("contentType", "audio/mp4")
            .put("recordedAt", now)
            .put("durationSeconds", 0)
            .put("sizeBytes", 0)
            .put("state", "recording")
            .put("consent", JSONObject()
                .put("policyVersion", "wrist-audio-v1")
                .put("confirmedAt", now))
        // Metadata is written with state recording before any audio exists; finish later measures
        // whatever is at file(context, id).
        atomic(metadata(context, id), item.toString())
        item
    }

    fun finish(context: Context, original: JSONObject, seconds: Int, successful: Boolean): JSONObject = synchronized(audioLock) {
        check(SnapshotStore.accountId(context) == original.getString("accountId"))
        // Round-trips through a string to copy the object, so the caller's original stays
        // unchanged.
        val item = JSONObject(original.toString())
        val audio = file(context, item.getString("id"))
        val bytes = audio.length()
        // Duration is read from the container in milliseconds; a missing file, unreadable data or
        // an absent key all yield 0.
        val duration = runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(audio.absolutePath)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } finally {
                retriever.release()
            }
        }.getOrDefault(0L)
        // Rounds up, e.g. 1,500 ms becomes 2 seconds and 0 ms stays 0, which then fails the range
        // check below.
        val elapsedSeconds = kotlin.math.ceil(duration / 1_000.0).toInt()
        item
            .put("stoppedAt", Instant.parse(item.getString("recordedAt")).plusMillis(duration).toString())
            .put("durationSeconds", elapsedSeconds)
            .put("sizeBytes", bytes)
            .put("interrupted", !successful)
        // A 31-minute or empty file is stored as interrupted and gets no sha256.
        val valid = elapsedSeconds in 1..MAX_SECONDS && bytes in 1L..MAX_BYTES
        item.put("state", if (valid) "ready" else "interrupted")
        if (valid) item.put("sha256", fingerprint(audio))
        atomic(metadata(context, item.getString("id")), item.toString())
        item
    }

    // Finishes each non-ready entry, such as one left in recording after a crash, as unsuccessful,
    // so it still becomes ready if its audio is valid. An error on one entry is ignored so the
    // rest are processed.
    fun recover(context: Context, accountId: String) {
        items(context, accountId)
            .filter { it.optString("state") != "ready" }
            .forEach { runCatching { finish(context, it, 0, successful = false) } }
    }

    // Reads in 64 KiB chunks, fails once more than MAX_BYTES have been read, and returns 64
    // lowercase hex characters.
    private fun fingerprint(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            var total = 0
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                total += count
                require(total <= MAX_BYTES)
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // A missing file means no receipts; a file of 256 KiB or more fails the check instead of being
    // parsed.
    private fun receipts(context: Context): List<JSONObject> {
        val file = File(root(context), "receipts.json")
        if (!file.exists()) return emptyList()
        check(file.length() < 256 * 1024)
        val array = JSONArray(file.readText())
        return List(array.length()) { array.getJSONObject(it) }
    }

    // An existing receipt with the same id and account is returned unchanged, even if the new one
    // names another outcome. If all thousand stored receipts are untransported, first throws
    // NoSuchElementException and nothing is written.
    private fun writeReceipt(context: Context, receipt: JSONObject): JSONObject {
        require(validId(receipt.getString("id")) &&
            receipt.optString("outcome") in listOf("uploaded", "discarded"))
        require(SnapshotStore.accountId(context) == receipt.getString("accountId"))
        val existing = receipts(context)
        existing.firstOrNull { it.getString("id") == receipt.getString("id") && it.getString("accountId") == receipt.getString("accountId") }
            ?.let { return it }
        // At a thousand receipts the oldest one already sent to the watch makes room.
        val kept = if (existing.size < 1_000) existing else existing - existing.first { it.optBoolean("transported") }
        val file = File(root(context), "receipts.json")
        // New receipts are appended, so list order is arrival order.
        atomic(file, JSONArray(kept + receipt).toString())
        return receipt
    }

    // Returns the existing receipt when this id was already settled, and null when the recording
    // is stored now or was already present with the same hash. The input stream is read to its end
    // but not closed here.
    fun receive(context: Context, value: String, input: InputStream): JSONObject? = synchronized(audioLock) {
        // Matches the 8 KiB bound that items applies when reading metadata back.
        require(value.toByteArray().size < 8_192)
        val metadata = JSONObject(value)
        val accountId = metadata.getString("accountId")
        val id = metadata.getString("id")
        require(validId(id) && validId(metadata.getString("meetingId")))
        require(accountId == SnapshotStore.read(context)?.optString("accountId"))
        require(metadata.getString("filename") == "meeting-$id.m4a" &&
            metadata.getString("source") == "wear-os" &&
            metadata.getString("contentType") == "audio/mp4" &&
            metadata.getString("state") == "ready")
        require(metadata.getInt("durationSeconds") in 1..MAX_SECONDS)
        require(metadata.getLong("sizeBytes") in 1L..MAX_BYTES)
        val consent = metadata.getJSONObject("consent")
        require(consent.getString("policyVersion") == "wrist-audio-v1")
        // Parsed only so that malformed timestamps throw.
        listOf(metadata.getString("recordedAt"), metadata.getString("stoppedAt"), consent.getString("confirmedAt")).forEach { Instant.parse(it) }
        receipts(context).firstOrNull { it.getString("id") == id && it.getString("accountId") == accountId }?.let { return@synchronized it }
        // A repeat delivery with the same hash is accepted without rewriting anything; a different
        // hash fails the require.
        items(context, accountId).firstOrNull { it.getString("id") == id }?.let {
            require(it.getString("sha256") == metadata.getString("sha256"))
            return@synchronized null
        }
        room(context, accountId)
        // The upload is staged next to the final file and only moved into place once size and hash match.
        val incoming = File(root(context), "$id.incoming")
        try {
            var total = 0L
            incoming.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    require(total <= MAX_BYTES)
                    output.write(buffer, 0, count)
                }
            }
            // A truncated transfer fails the size comparison before any hashing.
            require(total == metadata.getLong("sizeBytes") && fingerprint(incoming) == metadata.getString("sha256"))
            check(SnapshotStore.accountId(context) == accountId)
            // Metadata is written only after the audio is renamed into place, so items never lists
            // the entry before its file exists.
            check(incoming.renameTo(file(context, id)))
            // Stores the sender's metadata as received.
            atomic(metadata(context, id), metadata.toString())
        } catch (failure: Throwable) {
            incoming.delete()
            throw failure
        }
        // After a successful rename, nothing is left here to delete.
        incoming.delete()
        null
    }

    fun pendingJson(context: Context): String = synchronized(audioLock) {
        val accountId = SnapshotStore.read(context)?.optString("accountId") ?: return "[]"
        JSONArray(items(context, accountId)
            .filter { it.optString("state") == "ready" }
            .map { JSONObject(it.toString()).put("uri", Uri.fromFile(file(context, it.getString("id"))).toString()) }).toString()
    }

    // Reuses an existing receipt, so a repeated call after the files are gone still succeeds.
    // Otherwise the id must still have metadata for this account, and writeReceipt validates the
    // outcome.
    fun acknowledge(context: Context, id: String, outcome: String): JSONObject = synchronized(audioLock) {
        val accountId = SnapshotStore.read(context)?.getString("accountId")
            ?: error("Open the phone app to refresh.")
        val receipt = receipts(context).firstOrNull { it.getString("id") == id && it.getString("accountId") == accountId }
            ?: run {
                check(items(context, accountId).any { it.getString("id") == id })
                writeReceipt(context, JSONObject().put("id", id).put("accountId", accountId).put("outcome", outcome))
            }
        remove(context, id)
        receipt
    }

    // Incoming receipts are marked transported at once, so pendingReceipts never offers them back,
    // and their files are deleted.
    fun receiveReceipt(context: Context, receipt: JSONObject) = synchronized(audioLock) {
        writeReceipt(context, receipt)
        markReceiptTransported(context, receipt.getString("id"), receipt.getString("accountId"))
        remove(context, receipt.getString("id"))
    }

    // At most three untransported receipts for the current account, oldest first.
    fun pendingReceipts(context: Context): List<JSONObject> = synchronized(audioLock) {
        val accountId = SnapshotStore.accountId(context)
        receipts(context).filter { it.optString("accountId") == accountId && !it.optBoolean("transported") }.take(3)
    }

    // Rewrites the whole receipts file after flagging the match; if nothing matches, nothing
    // changes.
    fun markReceiptTransported(context: Context, id: String, accountId: String) = synchronized(audioLock) {
        check(SnapshotStore.accountId(context) == accountId)
        val existing = receipts(context)
        val receipt = existing.firstOrNull { it.optString("id") == id && it.optString("accountId") == accountId }
        if (receipt != null) {
            receipt.put("transported", true)
            atomic(File(root(context), "receipts.json"), JSONArray(existing).toString())
        }
    }

    // Missing files are fine; a file that exists but cannot be deleted fails the check.
    fun remove(context: Context, id: String) = synchronized(audioLock) {
        listOf(file(context, id), metadata(context, id)).forEach { file ->
            check(!file.exists() || file.delete())
        }
    }

    // When the stored owner differs from accountId, including a first run with no owner.txt or a
    // change to null, every file is deleted, owner.txt included, before the new owner is written.
    // When both are null, nothing happens.
    fun reconcile(context: Context, accountId: String?) = synchronized(audioLock) {
        val directory = root(context)
        val owner = File(directory, "owner.txt")
        val previous = owner.takeIf { it.exists() }?.readText()
        if (previous != accountId) {
            directory.listFiles()?.forEach { check(it.delete()) }
            if (accountId != null) atomic(owner, accountId)
        }
    }
}
