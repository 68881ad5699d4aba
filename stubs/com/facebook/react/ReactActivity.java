/*
 * Stand-in for React Native's ReactActivity. React Native needs its native libraries and a
 * JavaScript bundle, which this build has not got. Like the real one, it creates its delegate and
 * forwards the activity's creation, resume, new intents and back presses to it.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate mDelegate;

  protected ReactActivity() {
    mDelegate = createReactActivityDelegate();
  }

  /** The name of the main component registered from JavaScript. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (!mDelegate.onNewIntent(intent)) super.onNewIntent(intent);
  }

  @Override
  public void onBackPressed() {
    if (!mDelegate.onBackPressed()) super.onBackPressed();
  }

  /** The activity's own back handling, for a back press that JavaScript did not take. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
