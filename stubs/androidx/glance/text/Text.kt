/* Stand-in for Glance's text (androidx.glance.text): see androidx/glance/Glance.kt. */
package androidx.glance.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceModifier
import androidx.glance.GlanceNode
import androidx.glance.emit
import androidx.glance.unit.ColorProvider

enum class FontWeight { Medium }

enum class TextAlign { Center }

/**
 * Unlike in Glance, color has no default here and must be given.
 */
data class TextStyle(
  val color: ColorProvider,
  val fontSize: TextUnit? = null,
  val fontWeight: FontWeight? = null,
  val textAlign: TextAlign? = null,
)

@Composable
fun Text(text: String, modifier: GlanceModifier = GlanceModifier, style: TextStyle? = null, maxLines: Int = Int.MAX_VALUE) =
  emit(GlanceNode("Text", modifier.then("maxLines", maxLines), text, style))
