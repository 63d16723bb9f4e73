/*
 * Defines the closed set of commands that describe a change to an import task, each carrying the
 * account epoch it targets and the timestamp of the change. Most variants wrap an
 * ImportTaskIdentity and derive both accountEpoch and taskIdentity from it through getters.
 * AppRelaunched, ClearDeviceImports and ResolvePendingReview take the epoch directly and leave
 * taskIdentity null. Three interface properties supply defaults (null, false, false), and each
 * variant overrides only what it needs. This lets a consumer branch on those flags without
 * matching every subtype.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef

/**
 * Being sealed, a `when` over this type can be exhaustive without an else branch, so adding a
 * variant forces every such `when` to handle it.
 */
sealed interface ImportTaskMutation {
    val accountEpoch: Long
    val nowMs: Long
    /**
     * Stays null only for the three variants built without an ImportTaskIdentity, so a null here
     * means the mutation is scoped by epoch, device or file key instead of by task.
     */
    val taskIdentity: ImportTaskIdentity? get() = null
    /**
     * Six variants set this to true: StartBatch, BeginAttempt, ConsumeMr20WifiRecovery,
     * ConsumeMr20BleDataWifiBoost, ConfirmMr20ExplicitWifiBleReturn and ObserveMr20BleShortRead.
     * Each of them also sets revertOnPersistFailure.
     */
    val blockedByQuarantine: Boolean get() = false
    /**
     * Eleven variants set this to true: the six quarantine-blocked ones plus
     * RecommendMr20WifiAfterLoss, MarkFileImporting, ClearTask, ConfirmCardWifiExit and
     * ClearDeviceImports.
     */
    val revertOnPersistFailure: Boolean get() = false

    /**
     * manualRequestId's default is computed from the earlier parameters. With origin MANUAL and
     * taskId "t1" it becomes "t1", and any other origin gives null. An explicit argument replaces
     * it in either case.
     */
    data class StartBatch(
        val identity: ImportTaskIdentity,
        val files: List<ImportTaskFile>,
        val origin: SyncStartOrigin,
        override val nowMs: Long,
        val localOnly: Boolean = false,
        val localDeletionConfirmation: String? = null,
        val manualRequestId: String? =
            if (origin == SyncStartOrigin.MANUAL) identity.taskId else null,
        val deferAutomaticRemainder: Boolean = true,
        val requiresPreparedSelection: Boolean = false,
        val mr20WifiRecoveryPolicyVersion: Int? = null
    ) : ImportTaskMutation {
        /**
         * Read through the getter on each access rather than stored, so it cannot disagree with
         * identity. Because it is not a constructor parameter, data-class equals and copy are
         * driven by identity alone.
         */
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
        override val blockedByQuarantine: Boolean get() = true
        override val revertOnPersistFailure: Boolean get() = true
    }

    /**
     * expectedPhase and expectedTask are both nullable with null defaults, so a caller can request
     * a transition to target while passing neither, one or both.
     */
    data class Transition(
        val identity: ImportTaskIdentity,
        val target: ImportTaskPhase,
        override val nowMs: Long,
        val expectedPhase: ImportTaskPhase? = null,
        val expectedTask: ImportTask? = null,
        val interruptionReason: ImportTaskInterruptionReason? = null
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    /**
     * Carries only an identity and a timestamp, and keeps all three interface defaults.
     */
    data class ReconcileTimedOut(
        val identity: ImportTaskIdentity,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    /**
     * resumeFromFileKey defaults to null, and both flags default to false. A plain
     * BeginAttempt(identity, nowMs) therefore names no resume file and sets neither flag.
     */
    data class BeginAttempt(
        val identity: ImportTaskIdentity,
        override val nowMs: Long,
        val resumeFromFileKey: String? = null,
        val automaticRecovery: Boolean = false,
        val cardWifiExitVerified: Boolean = false
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
        override val blockedByQuarantine: Boolean get() = true
        override val revertOnPersistFailure: Boolean get() = true
    }

    data class MarkFileOutcomeUnknown(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    data class MarkFileFailed(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    data class FailFileAndAdvance(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    /**
     * Only fileKey and step are required beyond identity and time. expectedSourceSize defaults to
     * null, and the three verification booleans default to false unless set.
     */
    data class ConsumeMr20WifiRecovery(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        val step: Mr20WifiRecoveryStep,
        override val nowMs: Long,
        val expectedSourceSize: Long? = null,
        val skipWifiRebuild: Boolean = false,
        val extraWifiSourceVerified: Boolean = false,
        val verifiedHotspotStall: Boolean = false
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
        override val blockedByQuarantine: Boolean get() = true
        override val revertOnPersistFailure: Boolean get() = true
    }

    data class ConsumeMr20BleDataWifiBoost(
        val identity: ImportTaskIdentity,
        val progress: Mr20BleDataProgress,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
        override val blockedByQuarantine: Boolean get() = true
        override val revertOnPersistFailure: Boolean get() = true
    }

    data class ConfirmMr20ExplicitWifiBleReturn(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        val sourceSize: Long,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
        override val blockedByQuarantine: Boolean get() = true
        override val revertOnPersistFailure: Boolean get() = true
    }

    /**
     * declaredBytes and receivedBytes are stored side by side as given. Nothing here checks that
     * receivedBytes is smaller.
     */
    data class ObserveMr20BleShortRead(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        val observationId: String,
        val declaredBytes: Long,
        val receivedBytes: Long,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
        override val blockedByQuarantine: Boolean get() = true
        override val revertOnPersistFailure: Boolean get() = true
    }

    /**
     * acceptedLoss defaults to null, so a commit names an Mr20PlayableLossAcceptance only when the
     * caller supplies one.
     */
    data class CommitFileImport(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        val authoritativeSizeBytes: Long,
        val localAudioPath: String,
        override val nowMs: Long,
        val acceptedLoss: Mr20PlayableLossAcceptance? = null
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    /**
     * Sets revertOnPersistFailure but keeps blockedByQuarantine false, unlike the other Mr20
     * variants that revert.
     */
    data class RecommendMr20WifiAfterLoss(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
        override val revertOnPersistFailure: Boolean get() = true
    }

    /**
     * Unlike CommitFileImport, it takes a local path but no size and no loss acceptance.
     */
    data class MarkFileDone(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        val localAudioPath: String,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    /**
     * Overrides only revertOnPersistFailure, leaving blockedByQuarantine false.
     */
    data class MarkFileImporting(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
        override val revertOnPersistFailure: Boolean get() = true
    }

    data class RecordAuthoritativeSize(
        val identity: ImportTaskIdentity,
        val fileKey: String,
        val sizeBytes: Long,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    /**
     * cardStopExitProven defaults to false, so callers opt in explicitly.
     */
    data class ClearTask(
        val identity: ImportTaskIdentity,
        val reason: ImportTaskClearReason,
        override val nowMs: Long,
        val cardStopExitProven: Boolean = false
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
        override val revertOnPersistFailure: Boolean get() = true
    }

    /**
     * Has no task identity, so accountEpoch is a real constructor field and takes part in equals.
     * previousProcessExit defaults to ImportProcessExit.SYSTEM when omitted.
     */
    data class AppRelaunched(
        override val accountEpoch: Long,
        override val nowMs: Long,
        val previousProcessExit: ImportProcessExit = ImportProcessExit.SYSTEM
    ) : ImportTaskMutation

    /**
     * expectedPhase is required here, whereas Transition makes its expectedPhase optional.
     */
    data class ConfirmCardWifiExit(
        val identity: ImportTaskIdentity,
        val expectedPhase: ImportTaskPhase,
        override val nowMs: Long
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
        override val revertOnPersistFailure: Boolean get() = true
    }

    /**
     * waitForReconnect defaults to true, so omitting it gives a different value than the other
     * boolean defaults in this hierarchy, which are false.
     */
    data class MarkCardWifiExitUnverified(
        val identity: ImportTaskIdentity,
        override val nowMs: Long,
        val waitForReconnect: Boolean = true
    ) : ImportTaskMutation {
        override val accountEpoch: Long get() = identity.accountEpoch
        override val taskIdentity: ImportTaskIdentity get() = identity
    }

    /**
     * Scoped by account epoch and DeviceRef instead of a task identity. oldTransportExited has no
     * default and must always be stated, while forgetFileRecoveries defaults to false.
     */
    data class ClearDeviceImports(
        override val accountEpoch: Long,
        val device: DeviceRef,
        val oldTransportExited: Boolean,
        override val nowMs: Long,
        val forgetFileRecoveries: Boolean = false
    ) : ImportTaskMutation {
        override val revertOnPersistFailure: Boolean get() = true
    }

    /**
     * Identifies its target by fileKey and epoch alone, with no task identity, and keeps every
     * flag at its interface default.
     */
    data class ResolvePendingReview(
        override val accountEpoch: Long,
        val fileKey: String,
        override val nowMs: Long
    ) : ImportTaskMutation
}
