/* Stand-in for Glance's colours (androidx.glance.unit): see androidx/glance/Glance.kt. */
package androidx.glance.unit

import androidx.compose.ui.graphics.Color

data class ColorProvider(val color: Color)
