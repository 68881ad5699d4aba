/*
 * Bridges meeting data between JavaScript and native storage, home-screen widgets and device sync
 * through an Expo module. Captures arriving by intent are taken in by CaptureInbox, and an
 * "incomingCapture" event tells JavaScript to pull them with pendingCaptures and then acknowledge
 * them. Saving or clearing a snapshot updates local storage first, then reconciles audio captures,
 * refreshes widgets and publishes to DeviceSync. Most functions need reactContext and throw if it
 * is absent.
 */
package day.meetings.snapshot

import day.meetings.shared.AudioCaptureStore
import day.meetings.shared.DeviceSync
import day.meetings.shared.SnapshotStore
import day.meetings.widgets.refreshWidgets
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MeetingsSnapshotModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MeetingsSnapshot")
    Events("incomingCapture")

    // The event is sent only when accept reports a capture was taken from the intent.
    OnNewIntent { intent ->
      if (CaptureInbox.accept(intent)) sendEvent("incomingCapture")
    }

    OnActivityEntersForeground {
      // Rechecks the activity's current intent on return to the foreground, passing null when
      // there is no activity.
      if (CaptureInbox.accept(appContext.currentActivity?.intent)) sendEvent("incomingCapture")
    }

    AsyncFunction("listAudioCaptures") {
      val context = appContext.reactContext ?: error("Application context is unavailable.")
      AudioCaptureStore.pendingJson(context)
    }

    AsyncFunction("ackAudioCapture") Coroutine { serverId: String ->
      val context = appContext.reactContext ?: error("Application context is unavailable.")
      // The acknowledge result becomes the receipt, so the local store changes before the receipt
      // is sent.
      DeviceSync.sendAudioReceipt(context, AudioCaptureStore.acknowledge(context, serverId, "uploaded"))
    }

    AsyncFunction("discardAudioCapture") Coroutine { serverId: String ->
      val context = appContext.reactContext ?: error("Application context is unavailable.")
      DeviceSync.sendAudioReceipt(context, AudioCaptureStore.acknowledge(context, serverId, "discarded"))
    }

    AsyncFunction("pendingCaptures") {
      // Accepting the launch intent first includes captures that arrived before any event listener
      // existed.
      CaptureInbox.accept(appContext.currentActivity?.intent)
      CaptureInbox.json()
    }

    AsyncFunction("acknowledgeCaptures") { ids: List<String> ->
      CaptureInbox.acknowledge(ids)
    }

    AsyncFunction("clearCaptures") {
      CaptureInbox.clear()
    }

    AsyncFunction("setSnapshot") Coroutine { json: String ->
      val context = appContext.reactContext ?: error("Application context is unavailable.")
      // Read before saving so an account switch can be detected afterwards.
      val previousAccount = SnapshotStore.accountId(context)
      SnapshotStore.save(context, json)
      AudioCaptureStore.reconcile(context, SnapshotStore.accountId(context))
      // Account changed: drop pending audio transfers.
      if (previousAccount != SnapshotStore.accountId(context)) {
        // Sync failures are swallowed, so the local save and widget refresh still stand and the
        // call succeeds.
        runCatching { DeviceSync.clearAudioTransfers(context) }
      }
      refreshWidgets(context)
      runCatching { DeviceSync.publish(context, json) }
      Unit
    }

    AsyncFunction("clearSnapshot") Coroutine { ->
      val context = appContext.reactContext ?: error("Application context is unavailable.")
      SnapshotStore.clear(context)
      // A null account reconciles pending audio as having no owner.
      AudioCaptureStore.reconcile(context, null)
      runCatching { DeviceSync.clearAudioTransfers(context) }
      refreshWidgets(context)
      runCatching { DeviceSync.publish(context, null) }
      Unit
    }

    AsyncFunction("pendingActions") {
      val context = appContext.reactContext ?: error("Application context is unavailable.")
      // Serialized to a string for the JavaScript side.
      SnapshotStore.actions(context).toString()
    }

    AsyncFunction("acknowledgeActions") { ids: List<String> ->
      val context = appContext.reactContext ?: error("Application context is unavailable.")
      SnapshotStore.acknowledge(context, ids)
    }
  }
}
