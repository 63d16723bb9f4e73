package com.bravavio.aiows.android.box.device

/** Re-renders the device card whenever the bound devices change. */
internal class BoundDevicesObserver(
  private val activity: DeviceFileManagerActivity
) {

  suspend fun observe() {
    // Each emission triggers a full card render; the emitted list itself is not used.
    activity.bleDeviceManager.boundDevices.collect {
      activity.renderDeviceCard()
    }
  }
}
