/*
 * Takes the session id and pause request id from the connection choice that matches an identity's
 * account epoch, device type and MAC.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceImportResumeFence(
    val sessionId: String?,
    val pauseRequestId: String?
) {
    companion object {
        fun of(state: ImportTaskEnvelope, identity: ImportTaskIdentity): DeviceImportResumeFence {
            // singleOrNull gives null when no choice matches or when more than one matches, and
            // both ids are then null.
            val choice = state.connectionChoices.singleOrNull {
                it.scope.accountEpoch == identity.accountEpoch &&
                    it.scope.deviceType == identity.deviceType &&
                    it.scope.normalizedMac.equals(identity.deviceMac, ignoreCase = true)
            }
            return DeviceImportResumeFence(
                sessionId = choice?.sessionId,
                pauseRequestId = choice?.pause?.requestId
            )
        }
    }
}
