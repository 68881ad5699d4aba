/*
 * Writes meeting data to the Wearable Data Layer so connected devices receive it: snapshots,
 * actions, audio captures and audio receipts each go to their own path, keyed by id where one
 * exists. Every put is marked urgent and awaited, so callers suspend until the task finishes and
 * see a failure as an exception. Audio and receipt sends first check the item against the account
 * stored in SnapshotStore.
 */
package day.meetings.shared

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

object DeviceSync {
  suspend fun publish(context: Context, snapshot: String?) {
    val request = PutDataMapRequest.create("/meetings/snapshot").apply {
      // A null snapshot publishes the signed-out marker instead of the transformed snapshot.
      dataMap.putString("json", snapshot?.let(SnapshotTransport::forWatch) ?: """{"signedOut":true}""")
      // The timestamp makes each put differ, so publishing an unchanged snapshot still changes the
      // data item.
      dataMap.putLong("updated", System.currentTimeMillis())
    }.asPutDataRequest().setUrgent()
    Wearable.getDataClient(context).putDataItem(request).await()
  }

  suspend fun sendAction(context: Context, action: JSONObject) {
    val request = PutDataMapRequest.create("/meetings/actions/" + action.getString("id")).apply {
      dataMap.putString("json", action.toString())
    }.asPutDataRequest().setUrgent()
    Wearable.getDataClient(context).putDataItem(request).await()
  }

  suspend fun sendAudio(context: Context, item: JSONObject) {
    // Throws IllegalStateException unless the item's account matches the stored account and its
    // state is "ready".
    check(SnapshotStore.accountId(context) == item.getString("accountId") && item.getString("state") == "ready")
    // The descriptor is closed when the block ends, after the awaited put returns or throws.
    ParcelFileDescriptor.open(AudioCaptureStore.file(context, item.getString("id")), ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
      val request = PutDataMapRequest.create("/meetings/audio/" + item.getString("id")).apply {
        dataMap.putString("json", item.toString())
        dataMap.putAsset("audio", Asset.createFromFd(descriptor))
        dataMap.putLong("updated", System.currentTimeMillis())
      }.asPutDataRequest().setUrgent()
      Wearable.getDataClient(context).putDataItem(request).await()
    }
  }

  suspend fun sendAudioReceipt(context: Context, receipt: JSONObject) {
    check(SnapshotStore.accountId(context) == receipt.getString("accountId"))
    val request = PutDataMapRequest.create("/meetings/audio-receipts/" + receipt.getString("id")).apply {
      dataMap.putString("json", receipt.toString())
    }.asPutDataRequest().setUrgent()
    Wearable.getDataClient(context).putDataItem(request).await()
    // Reached only after the put succeeded; a failed put throws before the receipt is marked.
    AudioCaptureStore.markReceiptTransported(context, receipt.getString("id"), receipt.getString("accountId"))
  }

  suspend fun replayAudioReceipts(context: Context) {
    // Sends one receipt at a time; the first failing send throws and stops the rest in this call.
    AudioCaptureStore.pendingReceipts(context).forEach { sendAudioReceipt(context, it) }
  }

  suspend fun removeAudioTransfer(context: Context, id: String) {
    // The wildcard host matches items from any node; FILTER_LITERAL deletes only this exact path.
    Wearable.getDataClient(context).deleteDataItems(
      Uri.parse("wear://*/meetings/audio/" + id),
      DataClient.FILTER_LITERAL,
    ).await()
  }

  suspend fun clearAudioTransfers(context: Context) {
    listOf("/meetings/audio/", "/meetings/audio-receipts/").forEach { prefix ->
      Wearable.getDataClient(context).deleteDataItems(
        Uri.parse("wear://*$prefix"),
        DataClient.FILTER_PREFIX,
      ).await()
    }
  }
}
