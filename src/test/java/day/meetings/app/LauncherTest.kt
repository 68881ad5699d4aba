/*
 * Opens MainActivity with the launcher's MAIN/LAUNCHER intent through Robolectric, then checks
 * what comes up: the resumed stage, the theme, and the React host's main component and its only
 * native module. The back-press tests pin behavior that depends on the SDK level. They rewrite the
 * static Build.VERSION.SDK_INT through reflection and restore it in finally, so the change cannot
 * reach later tests.
 */
package day.meetings.app

import android.content.Intent
import android.os.Build
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The app's start, as Android's launcher does it: Robolectric creates MainApplication from the
 * manifest, and a launcher tap opens MainActivity. `mvn test -Dtest=LauncherTest` prints what came up.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherTest {
  /**
   * setup() drives the activity through create, start and resume, so the returned activity is
   * already resumed.
   */
  private fun launch() = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("day.meetings.app", "day.meetings.app.MainActivity"),
  ).setup().get()

  @Test
  fun launcherTapOpensTheAppInItsHost() {
    val activity = launch()
    val host = (activity.application as MainApplication).reactHost
    val stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)
    // Names the modules are defined under; exactly one, MeetingsSnapshot, is expected.
    val modules = host.modules.map { it.definitionData.name }
    // Printed for the command named in the class comment; the assertions below do the checking.
    println("${activity.javaClass.simpleName} $stage, main component \"${host.mainComponent}\", modules $modules")
    assertEquals(Stage.RESUMED, stage)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    assertEquals("main", host.mainComponent)
    assertEquals(listOf("MeetingsSnapshot"), modules)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
  }

  @Test
  fun backPressAboveAndroidRRunsTheDefault() {
    val activity = launch()
    // At the SDK level Robolectric runs by default, back finishes the activity and does not move
    // the task back.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun backPressOnAndroidRMovesTheTaskBackOrFallsBackToTheDefault() {
    val sdk = Build.VERSION.SDK_INT
    // Overwrites the static SDK_INT so MainActivity takes its Android R branch.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val root = launch()
      // As the task root on R, back moves the task to the background and the activity stays alive.
      root.onBackPressed()
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)

      val notRoot = launch()
      // A non-root activity on R is expected to finish instead.
      shadowOf(notRoot).setIsTaskRoot(false)
      notRoot.onBackPressed()
      assertFalse(shadowOf(notRoot).isTaskMovedToBack)
      assertTrue(notRoot.isFinishing)
    } finally {
      // Restored in finally so later tests see the real SDK level even if an assertion fails.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
