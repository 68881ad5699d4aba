/* Stand-in for Glance's layouts (androidx.glance.layout): see androidx/glance/Glance.kt. */
package androidx.glance.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceNode
import androidx.glance.emit

/** Alignments are kept by name only: nothing is drawn. */
enum class Alignment { Start, Center, CenterVertically, CenterHorizontally }

interface RowScope {
  fun GlanceModifier.defaultWeight() = then("defaultWeight")
}

interface ColumnScope {
  fun GlanceModifier.defaultWeight() = then("defaultWeight")
}

/**
 * Glance offers defaultWeight only inside RowScope and ColumnScope, but this stub lets any
 * modifier take it.
 */
fun GlanceModifier.defaultWeight() = then("defaultWeight")

fun GlanceModifier.fillMaxSize() = then("fillMaxSize")

fun GlanceModifier.fillMaxWidth() = then("fillMaxWidth")

fun GlanceModifier.width(width: Dp) = then("width", width)

fun GlanceModifier.height(height: Dp) = then("height", height)

fun GlanceModifier.size(size: Dp) = then("size", size)

fun GlanceModifier.padding(all: Dp) = then("padding", all)

fun GlanceModifier.padding(horizontal: Dp = 0.dp, vertical: Dp = 0.dp) = then("padding", horizontal to vertical)

/**
 * Glance takes an Alignment.Vertical that defaults to Top, while this stub keeps a flat enum value
 * or null.
 */
@Composable
fun Row(modifier: GlanceModifier = GlanceModifier, verticalAlignment: Alignment? = null, content: @Composable RowScope.() -> Unit) =
  emit(GlanceNode("Row", modifier.then("verticalAlignment", verticalAlignment))) { object : RowScope {}.content() }

@Composable
fun Column(
  modifier: GlanceModifier = GlanceModifier,
  verticalAlignment: Alignment? = null,
  horizontalAlignment: Alignment? = null,
  content: @Composable ColumnScope.() -> Unit,
) = emit(GlanceNode("Column", modifier.then("verticalAlignment", verticalAlignment).then("horizontalAlignment", horizontalAlignment))) {
  object : ColumnScope {}.content()
}

@Composable
fun Box(modifier: GlanceModifier = GlanceModifier, contentAlignment: Alignment? = null, content: @Composable () -> Unit) =
  emit(GlanceNode("Box", modifier.then("contentAlignment", contentAlignment)), content)

@Composable
fun Spacer(modifier: GlanceModifier = GlanceModifier) = emit(GlanceNode("Spacer", modifier))
