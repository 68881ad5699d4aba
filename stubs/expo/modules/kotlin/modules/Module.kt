/*
 * Stand-in for Expo's module API (expo.modules.kotlin): a module's definition with its name,
 * events, activity listeners and async functions, as the host calls them.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost

class AppContext {
  var reactContext: Context? = null
    internal set
  var currentActivity: Activity? = null
    internal set
}

abstract class Module {
  val appContext = AppContext()
  private var host: ReactHost? = null
  internal val definitionData by lazy { definition() }

  abstract fun definition(): ModuleDefinitionBuilder

  /** Only events that the definition declares reach JavaScript. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    if (name in definitionData.events) host?.emit(name, body)
  }

  internal fun attach(host: ReactHost) {
    this.host = host
    appContext.reactContext = host.context
  }
}

class ModuleDefinitionBuilder {
  internal var name = ""
  internal val events = mutableListOf<String>()
  internal val functions = mutableMapOf<String, suspend (List<Any?>) -> Any?>()
  internal val newIntentListeners = mutableListOf<(Intent) -> Unit>()
  internal val foregroundListeners = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    newIntentListeners += body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    foregroundListeners += body
  }

  /** Takes its body from the infix `Coroutine` that follows. */
  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }
}

class AsyncFunctionBuilder internal constructor(internal val module: ModuleDefinitionBuilder, internal val name: String)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)
