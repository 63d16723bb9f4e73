/*
 * Builds a snapshot of one device binding attempt from a DeviceBindingState, keeping a SHA-256
 * fingerprint of the key instead of the key. capture is the entry point. It returns null unless
 * the state's phase and settings show either a bind still waiting to be written to the device or,
 * when allowed, an existing authorized binding. Otherwise it copies the state's fields along with
 * the fingerprint. permitsServerBindKey uses the same fingerprint function, so a key matches an
 * issued fingerprint only when both are hashed this way.
 */
package com.bravavio.aiows.android.box.device

import java.security.MessageDigest

/**
 * 查询设备绑定密钥前对精确同一业务尝试的轻量快照。
 *
 * 字段保存密钥的 SHA-256 指纹而不是密钥本身。
 */
data class DeviceBindingKeyAttempt(
    val userId: String,
    val deviceMac: String,
    val operationId: String?,
    val deviceId: Int?,
    val keyFingerprint: String,
    val deviceType: DeviceType,
    val bindingStrategy: DeviceBindingStrategy,
    val serverEnvironment: String?,
    val serverDeviceMac: String?,
    val issuedKeyFingerprint: String?,
    val accountEpoch: Long? = null,
    val phase: DeviceBindingPhase = DeviceBindingPhase.BIND_PENDING_DEVICE
) {
    /**
     * Each of the 32 digest bytes becomes two hex digits, so every fingerprint is 64 characters
     * long.
     */
    companion object {
        // 密钥 UTF-8 字节的 SHA-256，小写十六进制
        fun fingerprint(key: String): String = key
            .toByteArray(Charsets.UTF_8)
            .let { bytes ->
                MessageDigest.getInstance("SHA-256")
                    .digest(bytes)
                    .joinToString(separator = "") { byte -> "%02x".format(byte) }
            }

        fun permitsServerBindKey(state: DeviceBindingState, key: String): Boolean {
            // A null issued fingerprint means no key was recorded, so any key is permitted.
            val issuedFingerprint = state.issuedKeyFingerprint
            // Otherwise only a key that hashes to exactly the recorded fingerprint is accepted.
            return issuedFingerprint == null || issuedFingerprint == fingerprint(key)
        }

        /**
         * 仅当配置和持久 phase 仍能证明当前 BIND 尝试有效时捕获快照；无法证明则返回 null。
         */
        fun capture(
            state: DeviceBindingState?,
            key: String,
            allowExistingBinding: Boolean = false
        ): DeviceBindingKeyAttempt? {
            // With no stored state there is nothing to prove, so the result is null.
            val current = state ?: return null
            // 待写入设备的绑定尝试，或在允许时处于已授权阶段的既有绑定，才可捕获。
            val pendingBind = current.phase == DeviceBindingPhase.BIND_PENDING_DEVICE &&
                !current.bindOperationId.isNullOrBlank() &&
                when (current.bindingStrategy) {
                    // A null or zero deviceId makes the let yield null or false, so `== true`
                    // rejects it; only a positive server id qualifies.
                    DeviceBindingStrategy.SERVER_THEN_DEVICE -> current.deviceId?.let { it > 0 } == true
                    // The device-first path must not have a server deviceId yet, and it also needs
                    // a desired BOUND state, a non-blank environment and device-first key check
                    // support.
                    DeviceBindingStrategy.DEVICE_THEN_SERVER ->
                        current.supportsDeviceFirstKeyCheck &&
                            current.deviceId == null &&
                            current.desiredState == com.bravavio.aiows.android.box.device.DeviceBindingDesiredState.BOUND &&
                            !current.serverEnvironment.isNullOrBlank()
                }
            // This path ignores bindOperationId. UNBIND_PENDING_SERVER and BLOCKED never qualify,
            // even when allowExistingBinding is true.
            val mayResumeAuthorizedBinding = allowExistingBinding &&
                current.phase in setOf(
                    DeviceBindingPhase.BOUND,
                    DeviceBindingPhase.BIND_PENDING_SERVER,
                    DeviceBindingPhase.UNBIND_PENDING_DEVICE
                )
            // For example, BIND_PENDING_SERVER with allowExistingBinding false fails both checks
            // and returns null.
            if (!pendingBind && !mayResumeAuthorizedBinding) return null
            // operationId can be null on the resume path. accountEpoch is not passed here, so it
            // keeps its default of null.
            return DeviceBindingKeyAttempt(
                userId = current.userId,
                deviceMac = current.deviceMac,
                operationId = current.bindOperationId,
                deviceId = current.deviceId,
                keyFingerprint = fingerprint(key),
                deviceType = current.deviceType,
                bindingStrategy = current.bindingStrategy,
                serverEnvironment = current.serverEnvironment,
                serverDeviceMac = current.serverDeviceMac,
                issuedKeyFingerprint = current.issuedKeyFingerprint,
                phase = current.phase
            )
        }
    }
}
