/*
 * Snapshot that pairs a device reference with its transport and account epochs.
 */
package com.bravavio.aiows.android.box.device

data class DeviceSession(
  val ref: DeviceRef,
  val transportEpoch: Long,
  val accountEpoch: Long
)
