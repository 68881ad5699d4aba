/*
 * Plays the watch side against PhoneDataService: items are put through the Wear data client, read
 * back, and handed to a fresh service's onDataChanged. deliver then waits for the child jobs of
 * the service's private scope, so the assertions run after the service's work is done. The tests
 * cover actions filtered by the signed-in account, and audio uploads that are stored, listed and
 * answered with a receipt. They also cover uploads refused for a wrong hash or oversized metadata,
 * and receipts where only discarded removes the phone's copy. Each test signs in as account-1
 * first.
 */
package day.meetings.widgets

import android.os.ParcelFileDescriptor
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import day.meetings.app
import day.meetings.dataItem
import day.meetings.js
import day.meetings.json
import day.meetings.record
import day.meetings.shared.AudioCaptureStore
import day.meetings.shared.DeviceSync
import day.meetings.snapshot
import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The test plays the watch: it puts data items and hands them to the service as Play services would. */
@RunWith(RobolectricTestRunner::class)
class PhoneDataServiceTest {
  /**
   * 4096 bytes that cycle through 0 to 250, so byte 251 is 0 again.
   */
  private val audio = ByteArray(4096) { (it % 251).toByte() }

  @Before
  fun signIn() {
    js("setSnapshot", snapshot("account-1").toString())
  }

  /** Delivers the items, then waits for the transfers the service started. */
  private fun deliver(vararg items: DataItem) {
    // A new service for each delivery, built through Robolectric so its onCreate has run.
    val service = Robolectric.buildService(PhoneDataService::class.java).create().get()
    // Each item is wrapped as a TYPE_CHANGED event, the type Play services reports for a put.
    service.onDataChanged(DataEventBuffer(items.map { DataEvent(DataEvent.TYPE_CHANGED, it) }))
    // scope is private, so reflection reads it; this breaks if the field is renamed.
    val scope = PhoneDataService::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(service) as CoroutineScope
    // Joins the jobs present at this moment; a job started after the children are listed is not
    // waited for.
    runBlocking { scope.coroutineContext.job.children.toList().joinAll() }
  }

  private fun listed() = JSONArray(js("listAudioCaptures") as String).let { list -> List(list.length()) { list.getJSONObject(it) } }

  /** Sends a ready recording as the watch does; the watch's own copy is then no longer on this device. */
  private fun sendFromWatch(): JSONObject {
    val ready = record(audio)
    runBlocking { DeviceSync.sendAudio(app, ready) }
    // Without this removal the listing would already show the recording, and the test could not
    // tell that the upload stored it.
    AudioCaptureStore.remove(app, ready.getString("id"))
    return ready
  }

  @Test
  fun watchActionsOfTheSignedInAccountAreQueued() {
    val mine = JSONObject().put("id", "watch-1").put("type", "completeTask").put("taskId", "t1").put("accountId", "account-1")
    // A copy of mine with another id and account-2.
    val foreign = JSONObject(mine.toString()).put("id", "watch-2").put("accountId", "account-2")
    runBlocking { listOf(mine, foreign).forEach { DeviceSync.sendAction(app, it) } }
    deliver(dataItem("/meetings/actions/watch-1")!!, dataItem("/meetings/actions/watch-2")!!)

    // Only the account-1 action is queued, in the same JSON it was sent with.
    assertEquals("[$mine]", js("pendingActions"))
    assertNull(dataItem("/meetings/actions/watch-1"))
    // The queued action's item is deleted, while the foreign one stays in the data layer.
    assertNotNull(dataItem("/meetings/actions/watch-2"))
  }

  @Test
  fun watchAudioIsStoredListedAndAcknowledgedWithAReceipt() {
    val sent = sendFromWatch()
    val id = sent.getString("id")
    // Kept so the same upload can be delivered a second time later.
    val upload = dataItem("/meetings/audio/$id")!!
    deliver(upload)

    val held = listed().single()
    // The listed entry equals the sent metadata plus a uri pointing at the stored audio.
    assertEquals(sent.toString(), JSONObject(held.toString()).apply { remove("uri") }.toString())
    // The stored file holds exactly the sent bytes.
    assertArrayEquals(audio, File(URI(held.getString("uri"))).readBytes())
    // The test removes the transfer itself and then confirms it is gone.
    runBlocking { DeviceSync.removeAudioTransfer(app, id) }
    assertNull(dataItem("/meetings/audio/$id"))

    js("ackAudioCapture", id)
    assertEquals(emptyList<JSONObject>(), listed())
    assertFalse(AudioCaptureStore.file(app, id).exists())
    assertEquals("uploaded", dataItem("/meetings/audio-receipts/$id")!!.json().getString("outcome"))

    // The same upload again is answered by its receipt and stores nothing.
    Wearable.getDataClient(app).deleteDataItems(android.net.Uri.parse("wear://*/meetings/audio-receipts/$id"))
    deliver(upload)
    assertEquals(emptyList<JSONObject>(), listed())
    assertEquals("uploaded", dataItem("/meetings/audio-receipts/$id")!!.json().getString("outcome"))
  }

  @Test
  fun uploadsWithAWrongHashOrOversizedMetadataStoreNothing() {
    val sent = sendFromWatch()
    // The same bytes are uploaded again under the sent capture's id, each time with altered
    // metadata.
    val file = File(app.cacheDir, "upload.m4a").apply { writeBytes(audio) }
    // use closes the descriptor once the put has finished, and result waits for the put.
    fun upload(metadata: JSONObject) = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
      val request = PutDataMapRequest.create("/meetings/audio/${sent.getString("id")}").apply {
        dataMap.putString("json", metadata.toString())
        dataMap.putAsset("audio", Asset.createFromFd(descriptor))
      }
      Wearable.getDataClient(app).putDataItem(request.asPutDataRequest()).result
    }
    // 64 zeros has the length of a hex digest but not the audio's value.
    deliver(upload(JSONObject(sent.toString()).put("sha256", "0".repeat(64))))
    // An 8192-character note makes the metadata too large for the service to accept.
    deliver(upload(JSONObject(sent.toString()).put("note", "x".repeat(8192))))
    assertEquals(emptyList<JSONObject>(), listed())
    // Neither a stored audio file nor a partial .incoming file is left after both refusals.
    assertEquals(emptyList<String>(), File(app.noBackupFilesDir, "PrivateWristAudio").list()!!.filter { it.endsWith(".m4a") || it.endsWith(".incoming") })
  }

  @Test
  fun onlyADiscardedReceiptRemovesThePhonesCopy() {
    // The recording stays on the phone, which is the state these receipts act on.
    val held = record(audio)
    val id = held.getString("id")
    // Puts a receipt with the given outcome at the capture's receipt path and returns that item.
    fun receipt(outcome: String): DataItem {
      runBlocking { DeviceSync.sendAudioReceipt(app, JSONObject().put("id", id).put("accountId", "account-1").put("outcome", outcome)) }
      return dataItem("/meetings/audio-receipts/$id")!!
    }
    deliver(receipt("uploaded"))
    // An uploaded receipt leaves the capture listed.
    assertEquals(listOf(id), listed().map { it.getString("id") })
    deliver(receipt("discarded"))
    // A discarded receipt removes both the listing and the audio file.
    assertEquals(emptyList<JSONObject>(), listed())
    assertFalse(AudioCaptureStore.file(app, id).exists())
  }
}
