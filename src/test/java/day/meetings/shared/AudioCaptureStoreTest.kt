/*
 * Exercises AudioCaptureStore directly through record, begin, finish and recover, and through the
 * JavaScript calls that discard or acknowledge captures. Each test signs in as account-1 first,
 * because captures are kept per account. The first test walks the end states of a capture and the
 * per-account limit. The second checks that discard and acknowledge answer the watch with a
 * receipt in the data layer. It also checks that a pending receipt waits until DeviceSync replays
 * it, and that a full receipts file still takes a new receipt.
 */
package day.meetings.shared

import day.meetings.app
import day.meetings.dataItem
import day.meetings.js
import day.meetings.json
import day.meetings.record
import day.meetings.snapshot
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Wrist audio as the watch records it, and the receipts that answer it. */
@RunWith(RobolectricTestRunner::class)
class AudioCaptureStoreTest {
  /**
   * Fixed bytes, so the expected size and SHA-256 come from the same array.
   */
  private val audio = "not really AAC".toByteArray()

  @Before
  fun signIn() {
    js("setSnapshot", snapshot("account-1").toString())
  }

  private fun states() = AudioCaptureStore.items(app, "account-1").map { it.getString("state") }

  @Test
  fun recordingsBecomeReadyOrInterruptedAndAreBoundedPerAccount() {
    val ready = record(audio, millis = 1500)
    // For 1500 ms of reported audio the store gives durationSeconds 2 and sizeBytes equal to the
    // array's length.
    assertEquals(listOf("ready", 2, audio.size.toLong()), listOf(ready["state"], ready["durationSeconds"], ready.getLong("sizeBytes")))
    // Lower-case hex with two digits per byte is the form the stored sha256 is compared with.
    assertEquals(MessageDigest.getInstance("SHA-256").digest(audio).joinToString("") { "%02x".format(it) }, ready.getString("sha256"))

    val empty = AudioCaptureStore.begin(app, "account-1", "0b0d6a4e-8a53-4d43-9a4c-2f6ef5f5e0a1")
    // Finishing a capture that has no audio and zero seconds gives interrupted.
    assertEquals("interrupted", AudioCaptureStore.finish(app, empty, 0, true).getString("state"))

    // A recording cut off by a crash is finalized by recover.
    AudioCaptureStore.begin(app, "account-1", "0b0d6a4e-8a53-4d43-9a4c-2f6ef5f5e0a1")
    AudioCaptureStore.recover(app, "account-1")
    // Sorting gives interrupted, interrupted, ready; reversing puts ready first, so the three
    // captures compare in a fixed order.
    assertEquals(listOf("ready", "interrupted", "interrupted"), states().sorted().reversed())
    // With three captures held for account-1, a fourth begin throws.
    assertThrows(IllegalStateException::class.java) {
      AudioCaptureStore.begin(app, "account-1", "0b0d6a4e-8a53-4d43-9a4c-2f6ef5f5e0a1")
    }

    // Reconciling to another account leaves no account-1 capture.
    AudioCaptureStore.reconcile(app, "account-2")
    assertTrue(states().isEmpty())
  }

  @Test
  fun discardingWritesAReceiptForTheWatchAndUnsentReceiptsAreReplayed() {
    val discarded = record(audio).getString("id")
    js("discardAudioCapture", discarded)
    assertEquals("discarded", dataItem("/meetings/audio-receipts/$discarded")!!.json().getString("outcome"))
    assertEquals("[]", js("listAudioCaptures"))

    // A receipt whose send failed stays pending until it is replayed.
    val unsent = record(audio).getString("id")
    // Acknowledged through the store alone, the receipt stays pending, as the next line expects.
    AudioCaptureStore.acknowledge(app, unsent, "uploaded")
    assertEquals(listOf(unsent), AudioCaptureStore.pendingReceipts(app).map { it.getString("id") })
    runBlocking { DeviceSync.replayAudioReceipts(app) }
    assertEquals("uploaded", dataItem("/meetings/audio-receipts/$unsent")!!.json().getString("outcome"))
    assertTrue(AudioCaptureStore.pendingReceipts(app).isEmpty())

    // A thousand receipts already sent leave room for the next one.
    val sent = List(1_000) { JSONObject().put("id", UUID.randomUUID().toString()).put("accountId", "account-1").put("outcome", "uploaded").put("transported", true) }
    // Fills the receipts file with 1,000 receipts marked transported before the next
    // acknowledgement.
    File(app.noBackupFilesDir, "PrivateWristAudio/receipts.json").writeText(JSONArray(sent).toString())
    val latest = record(audio).getString("id")
    js("ackAudioCapture", latest)
    assertEquals("uploaded", dataItem("/meetings/audio-receipts/$latest")!!.json().getString("outcome"))
  }
}
