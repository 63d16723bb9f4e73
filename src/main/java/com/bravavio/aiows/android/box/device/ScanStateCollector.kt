/*
 * Picks which screen the activity shows when scanning turns on or off. A missing prerequisite
 * screen takes precedence, and an active scan with Bluetooth on shows the searching screen.
 * Otherwise the page state moves to its stopped form, and that state selects the next screen.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

internal class ScanStateCollector(
  private val activity: DeviceScanActivity
) : FlowCollector<Boolean> {

  override suspend fun emit(isScanning: Boolean) {
    Log.d("DeviceScanActivity", "扫描状态变化: $isScanning")
    if (activity.showUnavailableScanPrerequisite()) return

    if (isScanning && activity.permissionManager.isBluetoothEnabled()) {
      activity.showSearchingState()
      activity.pageScanState = DevicePairingScanState.SCANNING
      return
    }

    activity.pageScanState = activity.pageScanState.stopped(
      activity.permissionManager.isBluetoothEnabled()
    )
    val shownDevices = activity.filteredDevices(activity.bleDeviceManager.scannedDevices.value)
    // Order matters here: a non-empty filtered list beats the empty and failure screens. If no
    // branch matches, the view is left unchanged.
    when {
      activity.pageScanState == DevicePairingScanState.WAITING_FOR_BLUETOOTH ->
        activity.showBluetoothUnavailable()
      shownDevices.isNotEmpty() -> activity.showDeviceList()
      activity.pageScanState.canShowEmpty -> activity.showNoDeviceFound()
      activity.pageScanState == DevicePairingScanState.FAILED ->
        activity.showScanStartFailure()
    }
  }
}
