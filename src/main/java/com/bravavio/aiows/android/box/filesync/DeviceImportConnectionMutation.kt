/*
 * Describes the connection-level changes that can be applied to an import task, each bound to a
 * presentation scope that supplies its account epoch. Unless a variant overrides them, each one is
 * blocked by quarantine and asks to be reverted if persisting fails.
 */
package com.bravavio.aiows.android.box.filesync

internal sealed interface DeviceImportConnectionMutation : ImportTaskMutation {
    val scope: DeviceImportPresentationScope
    override val accountEpoch: Long
        get() = scope.accountEpoch
    override val blockedByQuarantine: Boolean
        get() = true
    override val revertOnPersistFailure: Boolean
        get() = true

    data class End(
        override val scope: DeviceImportPresentationScope,
        val sessionId: String,
        override val nowMs: Long,
    ) : DeviceImportConnectionMutation {
        /**
         * Unlike the other variants, ending a session is not held back by quarantine.
         */
        override val blockedByQuarantine: Boolean
            get() = false
    }

    data class Verify(
        override val scope: DeviceImportPresentationScope,
        val queueVerified: Boolean,
        val newSessionId: String,
        override val nowMs: Long,
        val catalogKeys: Set<String>? = null,
    ) : DeviceImportConnectionMutation

    data class Pause(
        override val scope: DeviceImportPresentationScope,
        val requestId: String,
        override val nowMs: Long,
    ) : DeviceImportConnectionMutation

    data class NewRecording(
        val proof: DeviceImportNewRecordingProof,
        override val nowMs: Long,
    ) : DeviceImportConnectionMutation {
        /**
         * The scope, and so the account epoch, comes from the proof rather than from a separate
         * field.
         */
        override val scope: DeviceImportPresentationScope
            get() = proof.scope
    }
}
