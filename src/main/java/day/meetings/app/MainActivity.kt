package day.meetings.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  // Set the theme to AppTheme BEFORE onCreate.
  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState means no saved state is restored when the
    // activity is recreated.
    setTheme(R.style.AppTheme);
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {})

  @Suppress("DEPRECATION")
  override fun invokeDefaultOnBackPressed() {
    // Above Android R the default back handling runs. On R and below the task is sent to the
    // background instead of the activity finishing.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
      super.invokeDefaultOnBackPressed()
      return
    }
    // moveTaskToBack returns false when the task cannot be moved; the default back handling is the
    // fallback.
    if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
  }
}
