/*
 * Takes Data Layer items from the paired device and routes each changed item by its path prefix to
 * actions, audio or audio receipts. Actions and receipts are handled at once in the callback.
 * Audio is copied in a coroutine on an IO scope that lives as long as the service. Each branch
 * parses the item's "json" string, and any failure inside runCatching silently drops that item.
 */
package day.meetings.widgets

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import day.meetings.shared.AudioCaptureStore
import day.meetings.shared.DeviceSync
import day.meetings.shared.SnapshotStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/** Receives actions, audio and audio receipts sent by the paired device over the Data Layer. */
class PhoneDataService : WearableListenerService() {
    /**
     * SupervisorJob keeps one failed audio copy from cancelling the others still running in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onDataChanged(events: DataEventBuffer) {
        for (event in events) {
            // Deleted items are skipped, including the ones this service removes itself after
            // storing an action.
            if (event.type != DataEvent.TYPE_CHANGED) continue
            val path = event.dataItem.uri.path ?: continue
            val map = DataMapItem.fromDataItem(event.dataItem).dataMap
            // Items without a "json" string are ignored by every branch.
            val json = map.getString("json") ?: continue
            val itemUri = event.dataItem.uri
            if (path.startsWith("/meetings/actions/")) {
                runCatching {
                    // Accept only actions for the account in the current snapshot.
                    val action = JSONObject(json)
                    val snapshot = SnapshotStore.read(this)
                    // With no stored snapshot the left side is null, so the action is neither
                    // appended nor deleted.
                    if (snapshot?.optString("accountId") == action.optString("accountId")) {
                        SnapshotStore.append(this, action)
                        // Only appended actions are deleted, so rejected ones stay in the Data
                        // Layer.
                        Wearable.getDataClient(this).deleteDataItems(itemUri)
                    }
                }
            }
            if (path.startsWith("/meetings/audio/")) {
                // The audio itself arrives as an Asset next to its JSON metadata.
                val asset = map.getAsset("audio") ?: continue
                scope.launch {
                    runCatching {
                        // The metadata must be under 8192 bytes in UTF-8, checked before it is
                        // parsed.
                        require(json.toByteArray(Charsets.UTF_8).size < 8 * 1024)
                        val metadata = JSONObject(json)
                        // Only store audio for the account in the current snapshot.
                        require(path == "/meetings/audio/${metadata.getString("id")}")
                        require(SnapshotStore.read(this@PhoneDataService)
                            ?.optString("accountId") == metadata.getString("accountId"))
                        // If the await fails, the exception is caught by runCatching and nothing
                        // is stored or sent.
                        val descriptor = Wearable.getDataClient(this@PhoneDataService)
                            .getFdForAsset(asset).await()
                        try {
                            descriptor.inputStream.use { source ->
                                AudioCaptureStore.receive(this@PhoneDataService, json, source)
                                    ?.let { receipt ->
                                        DeviceSync.sendAudioReceipt(this@PhoneDataService, receipt)
                                    }
                            }
                        } finally {
                            // Runs even when receive throws, so the descriptor is always released.
                            descriptor.release()
                        }
                    }
                }
            }
            if (path.startsWith("/meetings/audio-receipts/")) {
                runCatching {
                    // Receipts must be under 1024 bytes in UTF-8.
                    require(json.toByteArray(Charsets.UTF_8).size < 1024)
                    val receipt = JSONObject(json)
                    // Only "discarded" receipts whose id matches the path reach the store.
                    require(receipt.optString("outcome") == "discarded" &&
                        path == "/meetings/audio-receipts/${receipt.getString("id")}")
                    AudioCaptureStore.receiveReceipt(this, receipt)
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancels any audio copies still in flight before the service is torn down.
        scope.cancel()
        super.onDestroy()
    }
}
