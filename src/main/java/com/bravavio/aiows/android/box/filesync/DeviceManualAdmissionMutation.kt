/*
 * Describes the steps of a manual device import admission as immutable values. Each step carries a
 * presentation scope, a request id and a timestamp. The shared interface takes the account epoch
 * from the scope, marks every step as reverted when persisting fails, and marks every step but
 * AbortUnaccepted as blocked by quarantine. RuntimeAccepted, AdoptQueue and ResumeSelectedQueue
 * also expose their own identity as the task identity.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface DeviceManualAdmissionMutation : ImportTaskMutation {
    val scope: DeviceImportPresentationScope
    /**
     * The epoch is read from the scope rather than stored, so a mutation and its scope can never
     * disagree on it.
     */
    override val accountEpoch: Long get() = scope.accountEpoch
    override val blockedByQuarantine: Boolean get() = true
    override val revertOnPersistFailure: Boolean get() = true

    /**
     * Besides the files to transfer, this step carries cloud claims and flags. deferredFileKeys
     * defaults to null when it is omitted.
     */
    data class Prepare(
        override val scope: DeviceImportPresentationScope,
        val requestId: String,
        val transferFiles: List<ImportTaskFile>,
        val cloudClaims: List<DeviceManualImportCloudClaim>,
        val deferAutomaticRemainder: Boolean,
        val localOnly: Boolean,
        val localDeletionConfirmation: String?,
        override val nowMs: Long,
        val deferredFileKeys: Set<String>? = null
    ) : DeviceManualAdmissionMutation

    data class RuntimeAccepted(
        override val scope: DeviceImportPresentationScope,
        val requestId: String,
        val identity: ImportTaskIdentity,
        override val nowMs: Long
    ) : DeviceManualAdmissionMutation {
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    data class Confirm(
        override val scope: DeviceImportPresentationScope,
        val requestId: String,
        override val nowMs: Long
    ) : DeviceManualAdmissionMutation

    data class AdoptQueue(
        override val scope: DeviceImportPresentationScope,
        val requestId: String,
        val identity: ImportTaskIdentity,
        val originalRuntimeActive: Boolean,
        override val nowMs: Long
    ) : DeviceManualAdmissionMutation {
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    data class AbortUnaccepted(
        override val scope: DeviceImportPresentationScope,
        val requestId: String,
        override val nowMs: Long,
        val originalRuntimeStillActive: Boolean = false
    ) : DeviceManualAdmissionMutation {
        /**
         * This is the only variant that returns false here, so it is not held back by the
         * quarantine block that applies to every other step.
         */
        override val blockedByQuarantine: Boolean get() = false
    }

    data class CloudOwned(
        override val scope: DeviceImportPresentationScope,
        val requestId: String,
        val objectKeyHashes: Map<String, String>,
        override val nowMs: Long
    ) : DeviceManualAdmissionMutation

    data class ResumeSelectedQueue(
        override val scope: DeviceImportPresentationScope,
        val requestId: String,
        val identity: ImportTaskIdentity,
        override val nowMs: Long
    ) : DeviceManualAdmissionMutation {
        override val taskIdentity: ImportTaskIdentity get() = identity
    }
}
