/*
 * Runs when a task's check button is tapped. It returns quietly if the task id, account id or
 * version is missing, asks SnapshotStore to complete the task while discarding any failure, then
 * redraws all widgets.
 */
package day.meetings.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import day.meetings.shared.SnapshotStore

class CompleteTaskAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val taskId = parameters[DayWidget.TaskId] ?: return
        val accountId = parameters[DayWidget.AccountId] ?: return
        val version = parameters[DayWidget.Version] ?: return
        runCatching { SnapshotStore.complete(context, taskId, accountId, version) }
        refreshWidgets(context)
    }
}
