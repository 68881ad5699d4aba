/*
 * Stand-in for Google Play services' Wear OS data layer (com.google.android.gms.wearable), which
 * needs Play services and a paired watch. It keeps this device's data items in memory; its tasks
 * are the real play-services-tasks ones. Only the members this app calls are here.
 */
package com.google.android.gms.wearable

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.InputStream
import java.util.WeakHashMap

object Wearable {
  fun getDataClient(context: Context) = DataClient(context.applicationContext)
}

class DataClient internal constructor(private val context: Context) {
  /** Gives the asset's bytes; release() closes the stream. */
  class GetFdForAssetResponse internal constructor(val inputStream: InputStream) {
    fun release() = inputStream.close()
  }

  companion object {
    const val FILTER_LITERAL = 0
    const val FILTER_PREFIX = 1
    private const val NODE = "local"

    /** One data layer per device: here, per application. */
    private val stores = WeakHashMap<Context, MutableMap<String, DataItem>>()
  }

  private fun <T> items(block: (MutableMap<String, DataItem>) -> T): T =
    synchronized(stores) { block(stores.getOrPut(context) { LinkedHashMap() }) }

  /** Host `*` matches every node; the path matches as given or as a prefix. */
  private fun DataItem.matches(uri: Uri, filterType: Int) =
    (uri.host == "*" || uri.host == this.uri.host) &&
      (if (filterType == FILTER_PREFIX) this.uri.path.orEmpty().startsWith(uri.path.orEmpty()) else this.uri.path == uri.path)

  fun putDataItem(request: PutDataRequest): Task<DataItem> = items { items ->
    val item = DataItem(Uri.parse("wear://$NODE${request.path}"), request.dataMap.withAssetBytes())
    items[item.uri.toString()] = item
    Tasks.forResult(item)
  }

  fun getDataItem(uri: Uri): Task<DataItem?> = items { items ->
    Tasks.forResult(items.values.firstOrNull { it.matches(uri, FILTER_LITERAL) })
  }

  fun deleteDataItems(uri: Uri, filterType: Int = FILTER_LITERAL): Task<Int> = items { items ->
    val matching = items.filterValues { it.matches(uri, filterType) }.keys
    items.keys -= matching
    Tasks.forResult(matching.size)
  }

  fun getFdForAsset(asset: Asset): Task<GetFdForAssetResponse> =
    asset.data?.let { Tasks.forResult(GetFdForAssetResponse(it.inputStream())) }
      ?: Tasks.forException(IllegalArgumentException("The asset holds no data."))
}
