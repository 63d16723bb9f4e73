package com.bravavio.aiows.android.box.filesync

interface DeviceDeletionPort {
    fun gate(): DeviceDeletionSendGate
    /** Called before work on a target begins; does nothing by default. */
    fun beginTarget(target: DeviceDeletionTarget) {}
    /**
     * A non-null block stops work before cataloging or sending.
     */
    suspend fun preflight(): DeviceDeletionBlock?
    suspend fun catalog(target: DeviceDeletionTarget): DeviceDeletionCatalogEvidence?
    /**
     * authorize receives a check and reports whether sending may proceed.
     */
    suspend fun send(
        target: DeviceDeletionTarget,
        authorize: suspend (() -> Boolean) -> Boolean,
    ): DeviceDeletionReceipt
}
