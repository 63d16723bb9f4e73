/*
 * Handles a tap on a scanned device. It asks the device manager whether provisioning may start for
 * the target, then either opens the prepared device or shows the blocking reasons in a
 * three-second toast.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.model.BleDeviceInfo
import com.bravavio.aiows.android.common.utils.ToastHelper

internal suspend fun handleDeviceClick(
  activity: DeviceScanActivity,
  target: DeviceRef,
  transportEpoch: Long,
  accountSnapshot: DeviceSession?,
  active: DeviceRef?,
  device: BleDeviceInfo,
  expectedRecovery: ProBindingRecoveryCandidate?,
  processor: DeviceBindingProcessor,
  expectedBinding: DeviceBindingState?
) {
  try {
    // The lambda lets the manager re-check that the clicked target is still the current one.
    val start = activity.bleDeviceManager.prepareDeviceProvisioningSafely(
      target,
      transportEpoch,
      accountSnapshot,
      active
    ) {
      activity.targetIsCurrent(
        processor,
        target,
        expectedBinding,
        transportEpoch,
        expectedRecovery
      )
    }

    when (start) {
      DeviceProvisioningStart.Allowed -> activity.openPreparedDevice(
        device,
        transportEpoch,
        expectedRecovery
      )
      is DeviceProvisioningStart.Blocked -> ToastHelper.showMessage(
        activity,
        activity.getString(start.reasons.additionMessageRes()),
        3000L
      )
    }
  } finally {
    // This runs even if preparation throws or the coroutine is cancelled, so the activity's
    // preparing flag is always reset.
    activity.preparingAdditionalDevice = false
  }
}
