/*
 * Stand-in for the PackageList that React Native's autolinking generates. As Expo's autolinking
 * does, it registers the modules that expo-module.config.json names for android.
 */
package com.facebook.react

import android.app.Application
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

class PackageList(private val application: Application) {
  val packages: List<Module>
    get() {
      val config = application.classLoader.getResourceAsStream("expo-module.config.json")
        .use { JSONObject(it.reader().readText()) }
      val modules = config.getJSONObject("android").getJSONArray("modules")
      return List(modules.length()) {
        Class.forName(modules.getString(it)).getDeclaredConstructor().newInstance() as Module
      }
    }
}
