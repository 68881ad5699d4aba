/*
 * Stand-in for React Native's application entry point, which loads React Native's native
 * libraries. The stand-in host has none to load.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {}
}
