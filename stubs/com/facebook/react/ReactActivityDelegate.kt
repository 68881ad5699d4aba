/*
 * Stand-in for React Native's ReactActivityDelegate: it starts the activity's main component in
 * the application's host. There is no JavaScript here to take a back press, so the activity's
 * default back handling runs.
 */
package com.facebook.react

import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(protected val activity: ReactActivity, val mainComponentName: String?) {
  protected val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let(reactHost::start)
  }

  open fun onResume() {}

  /** Whether the intent was handled; the stand-in leaves it to the activity. */
  open fun onNewIntent(intent: Intent): Boolean = false

  open fun onBackPressed(): Boolean {
    activity.invokeDefaultOnBackPressed()
    return true
  }
}
