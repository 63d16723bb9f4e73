/*
 * Cycles the searching label through one to four dots every 500 ms while scanning continues. For
 * example, a dotCount of 5 shows two dots.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.R

import kotlinx.coroutines.delay

internal suspend fun startSearchingAnimation(
  activity: DeviceScanActivity,
  productName: String
) {
  var dotCount = 0
  while (activity.bleDeviceManager.isScanning()) {
    val dots = ".".repeat((dotCount % 4) + 1)
    activity.binding.tvSearchingText.text =
      activity.getString(R.string.ble_searching_product_fmt, productName, dots)
    dotCount++
    delay(500)
  }
}
