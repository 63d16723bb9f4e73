/*
 * Declares, for each import-side transfer event, the set of field names it carries plus one
 * boolean flag. Every entry is built by one of two helpers that differ only in that flag. contract
 * passes false and is used for TASK_CLAIMED, TASK_PHASE_CHANGED, TEARDOWN_STEP and TASK_TERMINAL.
 * fileContract passes true and is used for the other twelve events.
 */
package com.bravavio.aiows.android.common.log

object ImportTransferContracts {
    /**
     * RECEIVE_PROGRESS lists exactly the four keys that
     * DeviceTransferDiagnosticLog.receiveProgress puts in its map: local, delta, rate and
     * declared. BYTE_RECONCILED carries the widest set, eleven names.
     */
    val all: Map<TransferEvent, TransferEventContract> = mapOf(
        TransferEvent.TASK_CLAIMED to contract("fileCount", "origin"),
        TransferEvent.TASK_PHASE_CHANGED to contract("from", "to", "reason"),
        TransferEvent.FILE_STARTED to fileContract("index", "resumeOffset"),
        TransferEvent.DEVICE_SIZE_DECLARED to fileContract("declared", "requestOffset"),
        TransferEvent.WIFI_NEGOTIATION to fileContract("state", "elapsedMs", "reason"),
        TransferEvent.HOTSPOT_BOUND to fileContract("generation", "bound", "lost"),
        TransferEvent.SOCKET_CONNECTED to fileContract("networkGeneration", "elapsedMs"),
        TransferEvent.ROUTE_CONFIRMED to fileContract("route", "switchOffset"),
        TransferEvent.RECEIVE_PROGRESS to fileContract("local", "delta", "rate", "declared"),
        TransferEvent.OVERLAP_VERIFIED to fileContract("verified", "firstDiff"),
        TransferEvent.BYTE_RECONCILED to fileContract(
            "declared",
            "local",
            "scope",
            "preexisting",
            "bleRx",
            "bleWritten",
            "socketRx",
            "written",
            "unaccounted",
            "skipped",
            "failed",
        ),
        TransferEvent.LEDGER_COMMITTED to fileContract("ledgerStatus", "localBytes"),
        TransferEvent.IMPORT_FILE_DONE to fileContract("fileState", "authoritativeSize"),
        TransferEvent.DEVICE_DELETE to fileContract("action", "reason"),
        TransferEvent.TEARDOWN_STEP to contract("step", "elapsedMs"),
        TransferEvent.TASK_TERMINAL to contract(
            "completed",
            "failed",
            "pending",
            "phase",
            "elapsedMs",
        ),
    )

    /**
     * toSet collapses any repeated name into one entry.
     */
    private fun contract(vararg fields: String): TransferEventContract =
        TransferEventContract(fields.toSet(), false)

    /**
     * Same as contract except the flag is true.
     */
    private fun fileContract(vararg fields: String): TransferEventContract =
        TransferEventContract(fields.toSet(), true)
}
