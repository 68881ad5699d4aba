/*
 * Stand-in for Jetpack Glance (androidx.glance), whose rendering into RemoteViews needs its own
 * compiled resources and WorkManager sessions. Its composables build, for real, a tree of
 * GlanceNode that keeps what a widget shows: texts, styles, content descriptions, images,
 * enabled flags and click actions. It draws no pixels. Only the members this app calls are here.
 */
package androidx.glance

import android.content.Context
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.glance.action.Action
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import kotlinx.coroutines.runBlocking

/** Modifiers are kept as named elements, in the order they were added. */
open class GlanceModifier internal constructor(val elements: List<Pair<String, Any?>>) {
  fun then(name: String, value: Any? = null) = GlanceModifier(elements + (name to value))

  internal fun value(name: String): Any? = elements.lastOrNull { it.first == name }?.second

  companion object : GlanceModifier(emptyList())
}

fun GlanceModifier.background(color: Color) = then("background", color)

interface GlanceId

/** The size that is being composed. */
object LocalSize {
  val current: DpSize
    get() = composition.get().size
}

class ImageProvider(val resId: Int)

class ButtonColors(val backgroundColor: ColorProvider, val contentColor: ColorProvider)

object ButtonDefaults {
  fun buttonColors(backgroundColor: ColorProvider, contentColor: ColorProvider) = ButtonColors(backgroundColor, contentColor)
}

/** One composed element of a widget; a click runs its action as the widget host would. */
class GlanceNode internal constructor(
  val type: String,
  val modifier: GlanceModifier,
  val text: String? = null,
  val style: TextStyle? = null,
  contentDescription: String? = null,
  val enabled: Boolean = true,
  val image: Int? = null,
  onClick: Action? = null,
  val remoteViews: RemoteViews? = null,
) {
  val children = mutableListOf<GlanceNode>()
  val contentDescription = contentDescription ?: modifier.value("contentDescription") as String?
  val action = onClick ?: modifier.value("clickable") as Action?
  internal lateinit var composition: Composition

  /** This node and every node below it, in order. */
  fun nodes(): List<GlanceNode> = listOf(this) + children.flatMap { it.nodes() }

  fun click() {
    check(enabled) { "A disabled $type can't be clicked." }
    runBlocking { checkNotNull(action) { "The $type has no action." }.run(composition.context, composition.glanceId) }
  }
}

internal class Composition(val context: Context, val glanceId: GlanceId, val size: DpSize, root: GlanceNode) {
  val parents = ArrayDeque(listOf(root))
}

internal val composition = ThreadLocal<Composition>()

/** Adds the node to the element being composed, then composes its content inside it. */
internal fun emit(node: GlanceNode, content: () -> Unit = {}) {
  val current = composition.get()
  node.composition = current
  current.parents.last().children += node
  current.parents.addLast(node)
  try {
    content()
  } finally {
    current.parents.removeLast()
  }
}

@Composable
fun Image(provider: ImageProvider, contentDescription: String?, modifier: GlanceModifier = GlanceModifier) =
  emit(GlanceNode("Image", modifier, contentDescription = contentDescription, image = provider.resId))

@Composable
fun Button(text: String, onClick: Action, modifier: GlanceModifier = GlanceModifier, enabled: Boolean = true, colors: ButtonColors) =
  emit(GlanceNode("Button", modifier.then("background", colors.backgroundColor), text, TextStyle(colors.contentColor), enabled = enabled, onClick = onClick))
