/*
 * Holds one user's bound device, whose server ID may be null.
 */
package com.bravavio.aiows.android.box.device

data class BoundDevice(
  val userId: String,
  val serverDeviceId: Int?,
  val ref: DeviceRef,
  val name: String,
  val phase: DeviceBindingPhase,
)
