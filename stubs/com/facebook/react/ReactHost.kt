/*
 * Stand-in for React Native's ReactHost. It holds the app's Expo modules and plays the part of
 * JavaScript: a caller calls a module's AsyncFunction by module and function name with JS-like
 * arguments (strings, lists of strings) and gets back its result or its error, and listens to the
 * events that modules send.
 */
package com.facebook.react

import android.content.Context
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

class ReactHost(val context: Context, val modules: List<Module>) {
  private val listeners = CopyOnWriteArrayList<(event: String, body: Map<String, Any?>?) -> Unit>()

  /** The component that an activity started, which React Native would render. */
  var mainComponent: String? = null
    private set

  init {
    modules.forEach { it.attach(this) }
  }

  fun start(component: String) {
    mainComponent = component
  }

  /** Runs the function as JavaScript awaits it; a suspending one runs in a coroutine. */
  fun call(module: String, function: String, vararg args: Any?): Any? = runBlocking {
    modules.first { it.definitionData.name == module }.definitionData.functions.getValue(function)(args.toList())
  }

  fun addListener(listener: (event: String, body: Map<String, Any?>?) -> Unit) {
    listeners += listener
  }

  internal fun emit(event: String, body: Map<String, Any?>?) = listeners.forEach { it(event, body) }
}
