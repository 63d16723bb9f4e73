/*
 * For each emitted scan list, keeps only the devices the activity's filter passes and fetches
 * their binding statuses.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.model.BleDeviceInfo

import kotlinx.coroutines.flow.FlowCollector

internal class FilteredDeviceCollector(
  private val activity: DeviceScanActivity
) : FlowCollector<List<BleDeviceInfo>> {

  override suspend fun emit(devices: List<BleDeviceInfo>) {
    activity.fetchBindingStatuses(activity.filteredDevices(devices))
  }
}
