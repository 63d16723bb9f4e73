package com.bravavio.aiows.android.box.device

/** Where the provisioning of a newly paired device stands, as reported to the connect page. */
enum class DeviceProvisioningPhase {
    BONDING,
    ACCOUNT_CONFIRMED,
    INITIALIZING,
    COMPLETED,
    FAILED,
    CANCELLED,
    DISCONNECTED,
}

/** One provisioning step of the pairing operation [operationId] for the device with MAC [deviceRef]. */
data class DeviceProvisioningProgress(
    val deviceRef: String,
    val deviceType: DeviceType,
    val operationId: String?,
    val phase: DeviceProvisioningPhase,
)
