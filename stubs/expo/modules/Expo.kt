/*
 * Stand-in for Expo's application and activity glue (expo.modules). Expo's own native code can't
 * be had here; these do what it does for this app: make the React host with the app's modules,
 * and hand the activity's new intents and resumes to those modules.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import expo.modules.kotlin.modules.Module

/** No Expo package of this app listens to the application's lifecycle, so none is called. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Module>): ReactHost = ReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  /** The host's modules, each told that this activity is the current one. */
  private fun modulesOfThisActivity(): List<Module> = reactHost.modules.onEach { it.appContext.currentActivity = activity }

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() {
    delegate.onResume()
    modulesOfThisActivity().forEach { module -> module.definitionData.foregroundListeners.forEach { it() } }
  }

  override fun onNewIntent(intent: Intent): Boolean {
    modulesOfThisActivity().forEach { module -> module.definitionData.newIntentListeners.forEach { it(intent) } }
    return delegate.onNewIntent(intent)
  }

  override fun onBackPressed() = delegate.onBackPressed()
}
