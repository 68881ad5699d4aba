/*
 * Stand-in for Glance's app widgets (androidx.glance.appwidget): see androidx/glance/Glance.kt.
 * A widget's content is composed once per size of its SizeMode and kept, by widget id and size,
 * where GlanceAppWidget.content reads it.
 */
package androidx.glance.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.glance.Composition
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceNode
import androidx.glance.composition
import androidx.glance.emit
import java.util.WeakHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

data class AppWidgetId(val appWidgetId: Int) : GlanceId

open class SizeMode private constructor(val sizes: Set<DpSize>) {
  class Responsive(sizes: Set<DpSize>) : SizeMode(sizes)
}

private class Session(val context: Context, val id: AppWidgetId) : AbstractCoroutineContextElement(Session) {
  companion object Key : CoroutineContext.Key<Session>
}

abstract class GlanceAppWidget {
  abstract val sizeMode: SizeMode

  abstract suspend fun provideGlance(context: Context, id: GlanceId)

  suspend fun update(context: Context, id: AppWidgetId) =
    withContext(Session(context, id)) { provideGlance(context, id) }

  companion object {
    private val rendered = WeakHashMap<Context, MutableMap<Int, Map<DpSize, GlanceNode>>>()

    /** The latest content of a widget, by size; empty when it has none. */
    fun content(context: Context, appWidgetId: Int): Map<DpSize, GlanceNode> = synchronized(rendered) {
      rendered[context.applicationContext]?.get(appWidgetId).orEmpty()
    }

    internal fun keep(context: Context, appWidgetId: Int, content: Map<DpSize, GlanceNode>?) = synchronized(rendered) {
      val widgets = rendered.getOrPut(context.applicationContext) { mutableMapOf() }
      if (content == null) widgets.remove(appWidgetId) else widgets[appWidgetId] = content
    }
  }
}

suspend fun GlanceAppWidget.provideContent(content: @Composable () -> Unit) {
  val session = checkNotNull(currentCoroutineContext()[Session]) { "provideContent runs inside an update." }
  GlanceAppWidget.keep(
    session.context,
    session.id.appWidgetId,
    sizeMode.sizes.associateWith { size ->
      val root = GlanceNode("Root", GlanceModifier)
      root.composition = Composition(session.context, session.id, size, root)
      composition.set(root.composition)
      try {
        content()
      } finally {
        composition.remove()
      }
      root
    },
  )
}

/** Updates every placed widget whose receiver, declared in the manifest, shows this kind of widget. */
suspend fun GlanceAppWidget.updateAll(context: Context) {
  val manager = AppWidgetManager.getInstance(context)
  context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_RECEIVERS).receivers.orEmpty()
    .map { Class.forName(it.name) }
    .filter { GlanceAppWidgetReceiver::class.java.isAssignableFrom(it) }
    .filter { (it.getDeclaredConstructor().newInstance() as GlanceAppWidgetReceiver).glanceAppWidget.javaClass == javaClass }
    .flatMap { manager.getAppWidgetIds(ComponentName(context, it)).toList() }
    .forEach { update(context, AppWidgetId(it)) }
}

abstract class GlanceAppWidgetReceiver : AppWidgetProvider() {
  abstract val glanceAppWidget: GlanceAppWidget

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    // Robolectric hands an explicit update to every receiver whose filter matches; a device to the widget's own provider only.
    val provider = ComponentName(context, javaClass)
    runBlocking {
      appWidgetIds.filter { appWidgetManager.getAppWidgetInfo(it)?.provider == provider }
        .forEach { glanceAppWidget.update(context, AppWidgetId(it)) }
    }
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    appWidgetIds.forEach { GlanceAppWidget.keep(context, it, null) }
  }
}

/** Hosts the content inside the container view of the given RemoteViews. */
@Composable
fun AndroidRemoteViews(remoteViews: RemoteViews, containerViewId: Int, modifier: GlanceModifier = GlanceModifier, content: @Composable () -> Unit) =
  emit(GlanceNode("AndroidRemoteViews", modifier, remoteViews = remoteViews), content)

fun GlanceModifier.cornerRadius(radius: Dp) = then("cornerRadius", radius)
