package com.bravavio.aiows.android.box.device

internal object DevicePairingFeedbackPolicy {
    /** Maps an account denial error code to its pairing failure kind, or null for other codes. */
    fun accountDeniedKind(code: String?): DevicePairingFailureKind? = when (code) {
        "auth/missing-token",
        "auth/invalid-token",
        "HTTP_401" -> DevicePairingFailureKind.ACCOUNT_REAUTH_REQUIRED
        "auth/forbidden",
        "account/deactivated",
        "HTTP_403" -> DevicePairingFailureKind.ACCOUNT_FORBIDDEN
        else -> null
    }

    /**
     * Evidence counts only for the same device, account epoch and transport epoch, so a failure
     * from an earlier session or account is not shown again; a null transport epoch never matches.
     */
    fun matchingKind(
        evidence: DevicePairingFeedbackEvidence?,
        target: DeviceRef,
        accountEpoch: Long,
        transportEpoch: Long?
    ): DevicePairingFailureKind? = evidence?.takeIf {
        transportEpoch != null &&
            it.session.ref == target &&
            it.session.accountEpoch == accountEpoch &&
            it.session.transportEpoch == transportEpoch
    }?.kind

    /**
     * True when a device-first bind is pending on the server, no existing key has to be
     * verified before rebinding and no error was recorded.
     */
    fun accountOnlyContinuation(state: DeviceBindingState?): Boolean = state
        ?.takeIf {
            // Any recorded error code excludes the state from continuing on the account side
            // alone.
            it.phase == DeviceBindingPhase.BIND_PENDING_SERVER &&
                it.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER &&
                !it.verifiesExistingKeyBeforeRebind &&
                it.lastErrorCode == null
        } != null
}
