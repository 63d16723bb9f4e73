package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.sample

// Binding statuses are refreshed at most every 500 ms while the scan list changes.
internal suspend fun observeFilteredDevices(activity: DeviceScanActivity) {
  // With sample, only the latest list in each window is delivered, so intermediate lists are
  // dropped.
  activity.bleDeviceManager.scannedDevices.sample(500L).collect(FilteredDeviceCollector(activity))
}
