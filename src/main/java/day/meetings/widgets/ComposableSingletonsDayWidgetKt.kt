/*
 * Holds the app symbol as one reusable composable lambda: a 26 dp square image labeled
 * meetings.day, which EmptyWidget uses as the content of its large badge box.
 */
package day.meetings.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.size

internal object ComposableSingletonsDayWidgetKt {
    @JvmField internal val meetingsSymbol: @Composable () -> Unit = {
        Image(
            ImageProvider(R.drawable.meetings_symbol),
            "meetings.day",
            GlanceModifier.size(26.dp),
        )
    }
}
