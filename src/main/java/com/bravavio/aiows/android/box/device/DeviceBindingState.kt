/*
 * Holds the saved record of one device's binding to a user and server, and checks it as it is
 * built. The init block rejects a blank user or MAC, the UNKNOWN device type, and the two pending
 * bind phases when they have no operation id. Derived properties then sort the phase into pending
 * or blocked and decide whether a device-first key check applies. They also decide whether a
 * server snapshot is rejected, both using the companion's KEY_REJECTED code.
 */
package com.bravavio.aiows.android.box.device

/**
 * Durable binding state for device/server synchronization.
 */
data class DeviceBindingState(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val userId: String,
    val deviceMac: String,
    val deviceName: String,
    val deviceType: DeviceType = DeviceType.HERA_CLIP,
    val bindingStrategy: DeviceBindingStrategy = DeviceBindingStrategy.DEVICE_THEN_SERVER,
    val phase: DeviceBindingPhase,
    val desiredState: DeviceBindingDesiredState,
    val bindOperationId: String? = null,
    val deviceId: Int? = null,
    val lastErrorCode: String? = null,
    val updatedAt: Long,
    val issuedKeyFingerprint: String? = null,
    val serverEnvironment: String? = null,
    val serverDeviceMac: String? = null,
    val localUnbindCleanupComplete: Boolean = false,
    val retryAuthFingerprint: String? = null,
    val defaultVadPending: Boolean = false,
    val wifiInitializationPending: Boolean = false,
    val wifiInitializationStarted: Boolean = false,
    val wifiInitializationAttemptCount: Int = 0,
    val wifiRepairConsumedTasks: List<String>? = null,
    val verifiesExistingKeyBeforeRebind: Boolean = false,
    val cardKeySubmissionPrepared: Boolean? = null,
    val bondHandover: Boolean? = null,
) {
    /**
     * Each require throws IllegalArgumentException, so no invalid state can be built, and copy()
     * runs the same checks.
     */
    init {
        require(userId.isNotBlank())
        require(deviceMac.isNotBlank())
        require(deviceType != DeviceType.UNKNOWN)
        // BIND_PENDING_DEVICE and BIND_PENDING_SERVER need a non-blank bindOperationId; every
        // other phase accepts null.
        require(
            phase !in setOf(
                DeviceBindingPhase.BIND_PENDING_DEVICE,
                DeviceBindingPhase.BIND_PENDING_SERVER,
            ) || !bindOperationId.isNullOrBlank()
        )
    }

    /**
     * Every phase except BOUND and BLOCKED counts as pending.
     */
    val isPending: Boolean
        get() = phase != DeviceBindingPhase.BOUND && phase != DeviceBindingPhase.BLOCKED

    /**
     * True for HERA_CLIP devices, and for MR20 devices that either verify an
     * existing key before rebinding or come from a bond handover.
     */
    internal val supportsDeviceFirstKeyCheck: Boolean
        get() = deviceType == DeviceType.HERA_CLIP ||
            (
                deviceType == DeviceType.MR20 &&
                    (verifiesExistingKeyBeforeRebind || bondHandover == true)
            )

    /**
     * Both parts must hold: a KEY_REJECTED error outside the BLOCKED phase gives false.
     */
    val isKeyRejected: Boolean
        get() = phase == DeviceBindingPhase.BLOCKED && lastErrorCode == KEY_REJECTED

    /**
     * True only after KEY_REJECTED when the ids cannot be told apart: with deviceId 5, a
     * serverDeviceId of 5, null or 0 returns true, but 7 returns false.
     */
    fun rejectsServerSnapshot(serverDeviceId: Int?): Boolean = lastErrorCode == KEY_REJECTED &&
        (deviceId == null || serverDeviceId == null || serverDeviceId <= 0 || deviceId == serverDeviceId)

    companion object {
        const val CURRENT_SCHEMA_VERSION = 2
        const val KEY_REJECTED = "DEVICE_KEY_REJECTED"

        // Only trims and uppercases, so " aa:bb " becomes "AA:BB" and separators stay as given.
        fun normalizeMac(mac: String): String = mac.trim().uppercase()
    }
}
