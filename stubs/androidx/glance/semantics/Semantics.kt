/* Stand-in for Glance's semantics (androidx.glance.semantics): see androidx/glance/Glance.kt. */
package androidx.glance.semantics

import androidx.glance.GlanceModifier

class SemanticsPropertyReceiver internal constructor() {
  internal var description: String? = null
}

/**
 * Reading this gives the stored text here, whereas Glance's getter throws.
 */
var SemanticsPropertyReceiver.contentDescription: String
  get() = description.orEmpty()
  set(value) {
    description = value
  }

fun GlanceModifier.semantics(properties: SemanticsPropertyReceiver.() -> Unit) =
  then("contentDescription", SemanticsPropertyReceiver().apply(properties).description)
