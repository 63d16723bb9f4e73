/*
 * Passes each emitted scanned-device list, unfiltered, straight to the scan activity for
 * rendering.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.model.BleDeviceInfo

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceListCollector(
  private val activity: DeviceScanActivity
) : FlowCollector<List<BleDeviceInfo>> {

  override suspend fun emit(devices: List<BleDeviceInfo>) {
    activity.renderDeviceList(devices)
  }
}
