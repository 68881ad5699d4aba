package day.meetings.widgets

import androidx.glance.action.ActionParameters

class DayWidget : SnapshotWidget("next") {
    companion object {
        /**
         * CompleteTaskAction reads these keys, so callers must set values under them.
         */
        val TaskId = ActionParameters.Key<String>("taskId")
        val AccountId = ActionParameters.Key<String>("accountId")
        val Version = ActionParameters.Key<Int>("version")
    }
}
