/*
 * One bound-device card as the projection builds it: identity, display resource, connectability
 * and account-unbind flags.
 */
package com.bravavio.aiows.android.box.device

/**
 * ref is null when no valid type and MAC were available, and connectable is then false.
 */
data class BoundDeviceSummary(
    val ref: DeviceRef?,
    val rawDeviceType: Int,
    val deviceId: Int?,
    val serverName: String,
    val displayNameRes: Int,
    val fullMac: String,
    val connectable: Boolean,
    val model: DeviceModel = DeviceModel.UNKNOWN,
    val accountUnbindPending: Boolean = false,
    val accountUnbindBlocked: Boolean = false,
    val accountUnbindRetryAllowed: Boolean = false,
    val accountUnbindRetrying: Boolean = false,
    val accountUnbindUpdatedAt: Long? = null,
    val bindingRecoveryPending: Boolean = false,
    val bindingRecoveryOperationId: String? = null
)
