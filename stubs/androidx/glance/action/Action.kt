/* Stand-in for Glance's actions (androidx.glance.action): see androidx/glance/Glance.kt. */
package androidx.glance.action

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier

/** What a click does. */
interface Action {
  /**
   * Unlike Glance's Action, which declares no members, this stub runs the click itself.
   */
  suspend fun run(context: Context, glanceId: GlanceId)
}

class ActionParameters internal constructor(private val values: Map<Key<*>, Any>) {
  data class Key<T : Any>(val name: String)

  @Suppress("UNCHECKED_CAST")
  operator fun <T : Any> get(key: Key<T>): T? = values[key] as T?
}

fun actionParametersOf(vararg pairs: Pair<ActionParameters.Key<*>, Any>) = ActionParameters(pairs.toMap())

fun GlanceModifier.clickable(onClick: Action) = then("clickable", onClick)
