/*
 * Immutable record of one user's binding to a device MAC: phase, desired state, optional ids, last
 * error and update time.
 */
package com.bravavio.aiows.android.box.device

internal data class LegacyDeviceBindingStateV1(
    val userId: String,
    val deviceMac: String,
    val deviceName: String,
    val phase: DeviceBindingPhase,
    val desiredState: DeviceBindingDesiredState,
    val bindOperationId: String? = null,
    val deviceId: Int? = null,
    val lastErrorCode: String? = null,
    val updatedAt: Long
)
