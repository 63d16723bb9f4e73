/*
 * Decides whether a blocked account unbind may be retried, checking the stored binding state
 * against the current environment and an auth fingerprint.
 */
package com.bravavio.aiows.android.box.device

object AccountUnbindRetryPolicy {
    fun permits(
        state: DeviceBindingState,
        environment: String,
        authFingerprint: String?,
    ): Boolean {
        val blocked = state
        // Only a BLOCKED attempt whose desired state is UNBOUND is eligible.
        if (blocked.phase != DeviceBindingPhase.BLOCKED ||
            blocked.desiredState != DeviceBindingDesiredState.UNBOUND
        ) return false
        // A missing, zero or negative device id rules the retry out.
        blocked.deviceId?.takeIf { it > 0 } ?: return false
        // The server record must come from the same environment and name the same device, with
        // both MACs compared after normalizeMac.
        if (blocked.serverEnvironment != environment ||
            blocked.serverDeviceMac.isNullOrBlank() ||
            DeviceBindingState.normalizeMac(blocked.serverDeviceMac) !=
            DeviceBindingState.normalizeMac(blocked.deviceMac)
        ) return false
        // The retry also requires local unbind cleanup to be complete.
        if (!blocked.localUnbindCleanupComplete) return false
        // Any other error code, including null, permits a retry without checking fingerprints.
        if (blocked.lastErrorCode != "UNBIND_AUTH_REQUIRED") return true
        // An auth failure is only retried once the credentials have changed.
        return authFingerprint != null &&
            blocked.retryAuthFingerprint != null &&
            authFingerprint != blocked.retryAuthFingerprint
    }
}
