/* Stand-in for the data layer's items, maps and events: see Wearable.kt. */
package com.google.android.gms.wearable

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.FileInputStream

class Asset private constructor(private val descriptor: ParcelFileDescriptor?, internal val data: ByteArray?) {
  /** Reads the bytes while the descriptor is open; the descriptor stays the caller's to close. */
  internal fun withBytes() = data?.let { this } ?: Asset(null, FileInputStream(descriptor!!.fileDescriptor).readBytes())

  companion object {
    fun createFromFd(fd: ParcelFileDescriptor) = Asset(fd, null)
  }
}

class DataMap {
  private val values = LinkedHashMap<String, Any>()

  fun putString(key: String, value: String) {
    values[key] = value
  }

  fun putLong(key: String, value: Long) {
    values[key] = value
  }

  fun putAsset(key: String, value: Asset) {
    values[key] = value
  }

  fun getString(key: String) = values[key] as? String

  fun getAsset(key: String) = values[key] as? Asset

  internal fun withAssetBytes() = DataMap().also { copy ->
    values.forEach { (key, value) -> copy.values[key] = if (value is Asset) value.withBytes() else value }
  }
}

class PutDataRequest internal constructor(internal val path: String, internal val dataMap: DataMap) {
  /** Items reach the in-memory store at once, so urgency changes nothing. */
  fun setUrgent() = this
}

class PutDataMapRequest private constructor(private val path: String) {
  val dataMap = DataMap()

  fun asPutDataRequest() = PutDataRequest(path, dataMap)

  companion object {
    fun create(path: String) = PutDataMapRequest(path)
  }
}

class DataItem internal constructor(val uri: Uri, internal val dataMap: DataMap)

class DataMapItem private constructor(val dataMap: DataMap) {
  companion object {
    fun fromDataItem(item: DataItem) = DataMapItem(item.dataMap)
  }
}

class DataEvent(val type: Int, val dataItem: DataItem) {
  companion object {
    const val TYPE_CHANGED = 1
    const val TYPE_DELETED = 2
  }
}

class DataEventBuffer(private val events: List<DataEvent>) : Iterable<DataEvent> {
  override fun iterator() = events.iterator()
}

/** Play services hands this service the data events of the other node. */
abstract class WearableListenerService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  open fun onDataChanged(events: DataEventBuffer) {}
}
