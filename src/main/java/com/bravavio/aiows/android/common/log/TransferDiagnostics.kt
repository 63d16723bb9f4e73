/*
 * Builds transfer log entries. The context helpers turn a device file key, or a persisted batch
 * identity plus token, into a TransferLogContext. entry formats a message with the next sequence
 * number and a level chosen from result and recoverable. entryOrNull first checks the event's
 * contract and returns null instead of throwing.
 */
package com.bravavio.aiows.android.common.log

object TransferDiagnostics {
    /**
     * Shared by every entry call, so sequence numbers rise across all events built here;
     * entryOrNull draws one only after its contract check passes.
     */
    private val sequence = TransferSequence()
    fun contextForFile(
        taskId: String?,
        attemptId: Int?,
        deviceFileKey: String?
    ): TransferLogContext = TransferLogContext(
        taskId = taskId,
        attemptId = attemptId,
        fileToken = DiagnosticToken.fileToken(deviceFileKey)
    )

    fun contextForPersistedFile(
        identity: TransferLogBatchIdentity?,
        fileToken: String?
    ): TransferLogContext? {
        // An unusable token yields no context at all, even when an identity is given.
        if (!TransferLogFormatter.isUsableFileToken(fileToken)) return null
        identity?.contextFor(fileToken)?.let { return it }
        // Without a batch identity, keep only the file token.
        return TransferLogContext(taskId = null, attemptId = null, fileToken = fileToken)
    }

    fun entry(
        event: TransferEvent,
        context: TransferLogContext,
        stage: TransferStage,
        result: TransferResult,
        fields: Map<String, Any> = emptyMap(),
        reasonCode: String? = null,
        exceptionClass: String? = null,
        reasonDetail: String? = null,
        recoverable: Boolean = false
    ): TransferLogEntry = TransferLogEntry(
        level = TransferLogLevel.forResult(result, recoverable),
        message = TransferLogFormatter.format(
            seq = sequence.next(),
            event = event,
            context = context,
            stage = stage,
            result = result,
            fields = fields,
            reasonCode = reasonCode,
            exceptionClass = exceptionClass,
            reasonDetail = reasonDetail
        )
    )

    /**
     * Any exception from contract lookup or formatting also becomes null rather than reaching the
     * caller.
     */
    fun entryOrNull(
        event: TransferEvent,
        context: TransferLogContext,
        stage: TransferStage,
        result: TransferResult,
        fields: Map<String, Any> = emptyMap(),
        reasonCode: String? = null,
        exceptionClass: String? = null,
        reasonDetail: String? = null,
        recoverable: Boolean = false
    ): TransferLogEntry? = runCatching {
        // Import contracts are looked up first; an event with no contract in either table skips
        // every check and is formatted directly.
        val contract = ImportTransferContracts.all[event] ?: UploadTransferContracts.all[event]
        if (contract != null) {
            val requiredFieldsPresent = contract.requiredFields.all(fields::containsKey)
            // Identity needs a non-empty taskId and a non-null attemptId; for example, taskId ""
            // with attemptId 2 fails a contract that requires identity.
            val identityPresent = !contract.requiresIdentity ||
                (!context.taskId.isNullOrEmpty() && context.attemptId != null)
            val exceptionPresent = !contract.requiresExceptionClass || exceptionClass != null
            val fileTokenPresent = !contract.requiresFile ||
                TransferLogFormatter.isUsableFileToken(context.fileToken)
            if (!requiredFieldsPresent || !identityPresent || !exceptionPresent || !fileTokenPresent) {
                return@runCatching null
            }
        }

        entry(
            event = event,
            context = context,
            stage = stage,
            result = result,
            fields = fields,
            reasonCode = reasonCode,
            exceptionClass = exceptionClass,
            reasonDetail = reasonDetail,
            recoverable = recoverable
        )
    }.getOrNull()
}
