/*
 * Writes a bound-device target into Intent extras under a caller-chosen key prefix and reads it
 * back, returning null when the epoch, type or a non-blank MAC is missing.
 */
package com.bravavio.aiows.android.box.device

import android.content.Intent

fun Intent.putBoundDetails(target: BoundDeviceDetailsTarget, prefix: String): Intent =
  apply {
    putExtra("$prefix.epoch", target.accountEpoch)
    // A null device ID writes no id extra, and reading maps a missing or non-positive id to null
    // through the -1 default.
    target.deviceId?.toInt()?.let { putExtra("$prefix.id", it) }
    putExtra("$prefix.type", target.rawDeviceType)
    putExtra("$prefix.mac", target.normalizedMac)
  }

fun Intent.boundDetails(prefix: String): BoundDeviceDetailsTarget? {
  if (!hasExtra("$prefix.epoch") || !hasExtra("$prefix.type")) return null
  val mac = getStringExtra("$prefix.mac")?.takeIf { it.isNotBlank() } ?: return null
  return BoundDeviceDetailsTarget(
    accountEpoch = getLongExtra("$prefix.epoch", -1L),
    deviceId = getIntExtra("$prefix.id", -1).takeIf { it > 0 },
    rawDeviceType = getIntExtra("$prefix.type", -1),
    normalizedMac = DeviceBindingState.normalizeMac(mac),
  )
}
