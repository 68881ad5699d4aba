/* Stand-in for Expo's suspending async functions: the host runs their body in a coroutine. */
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) {
  module.functions[name] = { body() }
}

@Suppress("UNCHECKED_CAST")
infix fun <P0, R> AsyncFunctionBuilder.Coroutine(body: suspend (P0) -> R) {
  module.functions[name] = { args -> body(args[0] as P0) }
}
