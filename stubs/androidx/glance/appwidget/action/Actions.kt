/* Stand-in for Glance's app widget actions (androidx.glance.appwidget.action): see androidx/glance/Glance.kt. */
package androidx.glance.appwidget.action

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf

interface ActionCallback {
  suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters)
}

/** A click creates the callback and hands it the parameters. */
class RunCallbackAction(val callbackClass: Class<out ActionCallback>, val parameters: ActionParameters) : Action {
  /**
   * The callback runs directly in the caller's coroutine, whereas Glance delivers a click through
   * a broadcast to its own receiver.
   */
  override suspend fun run(context: Context, glanceId: GlanceId) =
    callbackClass.getDeclaredConstructor().newInstance().onAction(context, glanceId, parameters)
}

inline fun <reified T : ActionCallback> actionRunCallback(parameters: ActionParameters = actionParametersOf()): Action =
  RunCallbackAction(T::class.java, parameters)

class StartActivityAction(val intent: Intent) : Action {
  override suspend fun run(context: Context, glanceId: GlanceId) =
    context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun actionStartActivity(intent: Intent): Action = StartActivityAction(intent)
