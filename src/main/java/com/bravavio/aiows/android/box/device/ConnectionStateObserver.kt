package com.bravavio.aiows.android.box.device

import android.view.View
import kotlinx.coroutines.flow.combine

/**
 * Keeps the page connection state as one coordinator.
 *
 * Re-evaluates the page whenever the connection state, the active device, the bound devices or the
 * control readiness changes.
 */
internal class ConnectionStateObserver(
  private val activity: DeviceFileManagerActivity
) {

  suspend fun observe() {
    // The initial value makes the first emission a refresh unless the page was connected when
    // observation started and already holds a list (a page recreated on a rotation).
    var wasConnected = activity.viewModel.isPageConnected() && activity.viewModel.currentPayload() != null
    combine(
      activity.bleDeviceManager.connectionState,
      activity.bleDeviceManager.activeDeviceRef,
      activity.bleDeviceManager.boundDevicesState,
      activity.bleDeviceManager.controlReadinessChanges
    ) { _, _, _, _ ->
      activity.viewModel.isPageConnected()
    }.collect { connected ->
      if (!activity.currentPageScopeMatches()) {
        // A page with a bound target or a retired entry binding cannot be rescoped, so it closes
        // instead of resetting.
        if (activity.viewModel.hasBoundPageTarget || activity.viewModel.currentEntryBindingRetired()) {
          activity.finish()
          return@collect
        }
        // Import and dialog state belongs to the old scope and is cleared before the new state is
        // applied.
        activity.activeImportTask = null
        activity.importReadOnlyMode = false
        activity.adapter.setImportTask(null)
        activity.binding.importReadOnlyNotice.visibility = View.GONE
        activity.binding.quarantineNotice.visibility = View.GONE
        activity.confirmDialog?.dismiss()
        activity.fileActionDialog?.dismiss()
        activity.renderDeviceSpace(null, false)
      }
      // Read-only import mode keeps the current list; connection changes then only re-render the
      // card and actions.
      if (!activity.importReadOnlyMode) {
        if (!connected) {
          activity.viewModel.onDisconnected()
          activity.viewModel.loadFiles()
        } else if (
          !wasConnected &&
          activity.activeImportTask == null &&
          !activity.viewModel.isImportSubmitting()
        ) {
          // Loading runs only on a disconnected-to-connected edge with no import running or being
          // submitted, so repeated connected emissions do not reload.
          activity.refreshQuarantineNotice()
          if (activity.isMr20Device()) {
            // MR20 lists files first and queries storage afterwards.
            activity.viewModel.loadFiles(canQuery = true)
            activity.queryDeviceSpaceWithFallback()
          } else {
            activity.queryDeviceSpaceWithFallback()
            activity.viewModel.loadFiles(canQuery = true)
          }
        }
      }
      activity.renderDeviceCard()
      // Space from the previous connection is cleared on every disconnected emission.
      if (!connected) {
        activity.renderDeviceSpace(null, false)
      }
      activity.refreshBottomActionProjection()
      // Updated last so the next emission sees this one as the previous state.
      wasConnected = connected
    }
  }
}
