/*
 * Suspends while collecting the manager's scanned devices and renders every emitted list.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun observeDeviceList(activity: DeviceScanActivity) {
  activity.bleDeviceManager.scannedDevices.collect(DeviceListCollector(activity))
}
