package com.bravavio.aiows.android.box.device

/**
 * Applies MR20 runtime telemetry to the file page projection.
 *
 * Storage status is converted into the existing legacy space model so the page keeps one renderer.
 */
internal class DeviceRuntimeStatusObserver(
  private val activity: DeviceFileManagerActivity
) {

  suspend fun observe() {
    activity.bleDeviceManager.deviceRuntimeStatus.collect { status ->
      if (!activity.currentPageScopeMatches() || !activity.viewModel.isPageConnected()) return@collect
      if (activity.isMr20Device()) {
        val space = status.storage?.let(activity::toLegacySpace)
        // A status without storage marks the space as not loaded and can leave it pending.
        activity.deviceSpaceLoaded = space != null
        activity.renderDeviceSpace(
          space = space,
          pending = activity.mr20SpacePending &&
            activity.viewModel.isPageConnected() &&
            !activity.deviceSpaceLoaded
        )
      }
      // The card is re-rendered for every device type, not only MR20.
      activity.renderDeviceCard()
    }
  }
}
