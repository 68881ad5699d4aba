/*
 * Reacts only to the refresh-boundary broadcast and runs refreshWidgets on the IO dispatcher, with
 * a limit of 20 seconds.
 */
package day.meetings.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class WidgetRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "day.meetings.widgets.REFRESH_BOUNDARY") return
        // goAsync keeps the broadcast open after onReceive returns, so it must be finished, which
        // the finally block guarantees.
        val result = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // Failures and timeouts are swallowed; the broadcast is always finished.
                runCatching {
                    withTimeout(20_000) { refreshWidgets(context.applicationContext) }
                }
            } finally {
                result.finish()
            }
        }
    }
}
