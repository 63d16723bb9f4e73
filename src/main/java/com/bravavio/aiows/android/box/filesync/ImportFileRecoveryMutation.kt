/*
 * Three recovery mutations for an import task, each bound to one task identity. Every variant
 * takes its account epoch from that identity, reports itself as blocked by quarantine, and asks to
 * be reverted if persisting fails.
 */
package com.bravavio.aiows.android.box.filesync

internal sealed interface ImportFileRecoveryMutation : ImportTaskMutation {
    val identity: ImportTaskIdentity

    /**
     * Both the task identity and the epoch are read from the single identity field, so they cannot
     * disagree.
     */
    override val taskIdentity: ImportTaskIdentity get() = identity
    override val accountEpoch: Long get() = identity.accountEpoch
    override val blockedByQuarantine: Boolean get() = true
    override val revertOnPersistFailure: Boolean get() = true

    data class DeferShortRead(
        override val identity: ImportTaskIdentity,
        val fileKey: String,
        val evidence: Mr20ShortReadIsolationEvidence,
        override val nowMs: Long,
    ) : ImportFileRecoveryMutation

    /**
     * The caller supplies expectedTask together with a flag saying whether the current catalog
     * proves idle.
     */
    data class SettleStoppedShortOnlyBatch(
        override val identity: ImportTaskIdentity,
        val expectedTask: ImportTask,
        val currentCatalogProvesIdle: Boolean,
        override val nowMs: Long,
    ) : ImportFileRecoveryMutation

    data class FinishReleasedBatch(
        override val identity: ImportTaskIdentity,
        val expectedTask: ImportTask,
        val runtimeReleased: Boolean,
        override val nowMs: Long,
    ) : ImportFileRecoveryMutation
}
