/*
 * Declares field-name contracts for upload-side events, from recovery scans through OSS transfer
 * to card creation, offline binding and card polling. Both helpers pass three arguments:
 * tasklessContract passes false, false and fileContract passes true, false. OSS_TERMINAL alone is
 * built directly with a fourth argument, true.
 */
package com.bravavio.aiows.android.common.log

/**
 * Contracts looked up after ImportTransferContracts; every entry here passes an explicit third
 * flag of false except OSS_TERMINAL.
 */
object UploadTransferContracts {
    /**
     * OSS_PROGRESS matches the percent, uploaded and total keys that
     * DeviceTransferDiagnosticLog.ossProgress emits.
     */
    val all: Map<TransferEvent, TransferEventContract> = mapOf(
        TransferEvent.RECOVERY_SCAN to tasklessContract("pendingByStatus", "eligible", "skipped", "network"),
        TransferEvent.RECOVERY_ADMITTED to fileContract("sourceStatus", "reason"),
        TransferEvent.OSS_STARTED to fileContract("bytes", "retry"),
        TransferEvent.OSS_PROGRESS to fileContract("percent", "uploaded", "total"),
        TransferEvent.OSS_TERMINAL to TransferEventContract(setOf("elapsedMs", "reason"), true, false, true),
        TransferEvent.MARK_UPLOADED to fileContract("httpCode", "businessCode"),
        TransferEvent.CARD_CREATE to fileContract("cardToken", "businessCode"),
        TransferEvent.OFFLINE_BIND to fileContract("cardToken", "businessCode"),
        TransferEvent.CARD_POLL_TERMINAL to fileContract("meetingTaskStatus"),
    )

    /**
     * Only RECOVERY_SCAN uses this helper, the one entry whose second argument is false.
     */
    private fun tasklessContract(vararg fields: String): TransferEventContract =
        TransferEventContract(fields.toSet(), false, false)

    private fun fileContract(vararg fields: String): TransferEventContract =
        TransferEventContract(fields.toSet(), true, false)
}
