/*
 * Drives the MeetingsSnapshot module through js as JavaScript would, then checks where each call
 * lands: SnapshotStore, placed widgets, the Wear data layer, AudioCaptureStore and the React
 * host's event listener. The first test places a widget before any snapshot, so its signed-out
 * text is seen before the snapshot is set and cleared. The others cover an account switch, the
 * action queue that widgets and the watch share, and the capture queue fed by share and deep-link
 * intents.
 */
package day.meetings.snapshot

import android.content.Intent
import android.net.Uri
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import day.meetings.app
import day.meetings.app.MainActivity
import day.meetings.dataItem
import day.meetings.js
import day.meetings.json
import day.meetings.place
import day.meetings.shared.AudioCaptureStore
import day.meetings.shared.SnapshotStore
import day.meetings.shared.SnapshotTransport
import day.meetings.snapshot
import day.meetings.texts
import day.meetings.widgets.DayWidgetReceiver
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingsSnapshotModuleTest {
  @Test
  fun setSnapshotReachesWidgetsAndWatchAndClearSnapshotSignsOut() {
    val widget = place(DayWidgetReceiver::class.java)
    // With no snapshot stored, the widget shows the signed-out prompt.
    assertTrue("Open app to refresh" in texts(widget))

    val json = snapshot().toString()
    js("setSnapshot", json)
    assertEquals(json, SnapshotStore.read(app).toString())
    // SnapshotStore.save parses before it writes, so invalid JSON throws and the stored snapshot
    // stays as it was.
    assertThrows(JSONException::class.java) { js("setSnapshot", "{not json") }
    assertEquals(json, SnapshotStore.read(app).toString())
    // A new widget shows all calendars with titles hidden.
    assertTrue("Upcoming meeting" in texts(widget))
    // The watch item holds SnapshotTransport.forWatch of the snapshot rather than the raw string.
    assertEquals(SnapshotTransport.forWatch(json), dataItem("/meetings/snapshot")!!.json().toString())

    js("clearSnapshot")
    assertNull(SnapshotStore.read(app))
    assertTrue("Open app to refresh" in texts(widget))
    // After sign-out the watch's snapshot item carries only signedOut true.
    assertEquals("""{"signedOut":true}""", dataItem("/meetings/snapshot")!!.json().toString())
  }

  @Test
  fun accountSwitchDropsWristAudioAndItsTransfers() {
    js("setSnapshot", snapshot("account-1").toString())
    val transfer = PutDataMapRequest.create("/meetings/audio/9b7c3b8e-2f1e-4c59-9d55-0f0c8f2b7a11").apply { dataMap.putString("json", "{}") }
    // Puts an audio transfer item as the watch would, so the test can see whether an account
    // switch deletes it.
    Wearable.getDataClient(app).putDataItem(transfer.asPutDataRequest())
    val recording = AudioCaptureStore.begin(app, "account-1", "0b0d6a4e-8a53-4d43-9a4c-2f6ef5f5e0a1")

    // Setting the same account again leaves the transfer in place.
    js("setSnapshot", snapshot("account-1").toString())
    assertTrue(dataItem("/meetings/audio/9b7c3b8e-2f1e-4c59-9d55-0f0c8f2b7a11") != null)

    // Switching to account-2 is expected to delete the transfer, account-1's captures and the
    // capture's JSON file.
    js("setSnapshot", snapshot("account-2").toString())
    assertNull(dataItem("/meetings/audio/9b7c3b8e-2f1e-4c59-9d55-0f0c8f2b7a11"))
    assertTrue(AudioCaptureStore.items(app, "account-1").isEmpty())
    assertTrue(!File(app.noBackupFilesDir, "PrivateWristAudio/${recording.getString("id")}.json").exists())
  }

  @Test
  fun pendingActionsListTheQueueUntilAcknowledged() {
    js("setSnapshot", snapshot("account-1").toString())
    // complete compares the stored snapshot's accountId, so this call queues only because
    // account-1 is signed in.
    SnapshotStore.complete(app, "t1", "account-1", 3)
    val watchAction = JSONObject().put("id", "watch-1").put("type", "completeTask").put("taskId", "t2").put("accountId", "account-1")
    SnapshotStore.append(app, watchAction)
    // append skips an id that is already queued, so watch-1 is held once.
    SnapshotStore.append(app, watchAction)
    // account-2 differs from the snapshot's account, so check throws IllegalStateException before
    // anything is appended.
    assertThrows(IllegalStateException::class.java) { SnapshotStore.complete(app, "t1", "account-2", 3) }

    val queued = JSONArray(js("pendingActions") as String)
    // Two entries, oldest first: the completion, then the single copy of watch-1.
    assertEquals(2, queued.length())
    val completion = queued.getJSONObject(0)
    // version comes back as the Int 3 that complete put.
    assertEquals(listOf("completeTask", "t1", "account-1", 3), listOf("type", "taskId", "accountId", "version").map(completion::get))
    assertEquals("watch-1", queued.getJSONObject(1).getString("id"))

    // acknowledge's filter drops only ids it finds, so "unknown" has no effect and only the
    // completion is removed.
    js("acknowledgeActions", listOf(completion.getString("id"), "unknown"))
    assertEquals(listOf("watch-1"), JSONArray(js("pendingActions") as String).let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } })
  }

  @Test
  fun sharesAndQuickCapturesAreQueuedOnceAndSentToJavaScript() {
    // Empties the capture queue so captures from earlier tests are not counted.
    js("clearCaptures")
    val events = mutableListOf<String>()
    // Records the name of each event the host emits.
    app.reactHost.addListener { event, _ -> events += event }
    val share = Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, "Agenda: https://example.com/doc").putExtra(Intent.EXTRA_SUBJECT, "Kickoff")
    // The share arrives at creation; the later intents reach the running activity through
    // newIntent.
    val activity = Robolectric.buildActivity(MainActivity::class.java, share).setup()
    val quick = Intent(Intent.ACTION_VIEW, Uri.parse("meetingsday://capture?kind=task"))
    activity.newIntent(quick)
    // The same quick capture sent twice is expected to queue only once.
    activity.newIntent(quick)
    activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("meetingsday://capture?kind=other")))
    // An unknown kind and an image share are expected to add no capture and send no event.
    activity.newIntent(Intent(Intent.ACTION_SEND).setType("image/png"))
    // One event for the text share and one for the first quick capture.
    assertEquals(listOf("incomingCapture", "incomingCapture"), events)

    val captures = JSONArray(js("pendingCaptures") as String)
    assertEquals(2, captures.length())
    val shared = captures.getJSONObject(0)
    // The share keeps its text, its subject as title and its mime type, with truncated false.
    assertEquals(listOf("share", "text/plain", "Agenda: https://example.com/doc", "Kickoff", false), listOf("source", "mimeType", "text", "title", "truncated").map(shared::get))
    assertEquals(listOf("quick", "task"), listOf("source", "kind").map(captures.getJSONObject(1)::get))

    // Acknowledging the share leaves only the quick task capture; clearCaptures then empties the
    // queue.
    js("acknowledgeCaptures", listOf(shared.getString("id")))
    assertEquals(listOf("task"), JSONArray(js("pendingCaptures") as String).let { a -> List(a.length()) { a.getJSONObject(it).getString("kind") } })
    js("clearCaptures")
    assertEquals("[]", js("pendingCaptures"))
  }
}
