/*
 * Checks a device import start request against the persisted task envelope, then hands it to the
 * engine registered for the task's device type. The start method runs prepareRequest. That step
 * rejects a missing task, a request from another attempt, files outside the task or a device type
 * with no engine. It then resolves admission, narrows it for manual selections and attaches live
 * suppliers to the request it passes on.
 */
package com.bravavio.aiows.android.box.filesync

class DeviceImportFacade(
    private val registry: DeviceFileImportEngineRegistry,
    private val liveQueueFor: ((ImportTaskIdentity) -> List<ImportTaskFile>?)? = null,
    private val pendingAdmissionFor: ((ImportTaskIdentity) -> Boolean)? = null,
    private val requestAdmissionFor: ((DeviceFileImportRequest) -> DeviceImportStartAdmission?)? = null,
    private val admissionFor: ((ImportTaskIdentity, SyncStartOrigin) -> DeviceImportStartAdmission?)? = null,
) {
    suspend fun start(
        persistedEnvelope: ImportTaskEnvelope,
        request: DeviceFileImportRequest,
    ): DeviceImportStartResult {
        // A rejection returns its result without touching any engine, so only a Ready preparation
        // starts an import.
        return when (val preparation = prepareRequest(persistedEnvelope, request)) {
            is RequestPreparation.Rejected -> preparation.result
            is RequestPreparation.Ready -> preparation.engine.start(preparation.request)
        }
    }

    internal fun prepareRequest(
        persistedEnvelope: ImportTaskEnvelope,
        request: DeviceFileImportRequest,
    ): RequestPreparation {
        val task = persistedEnvelope.task
            ?: return rejected("persisted import task missing")
        // The expected identity is rebuilt from the stored account epoch and task, and sameAttempt
        // decides whether the request belongs to that attempt.
        val expectedIdentity = ImportTaskIdentity.of(persistedEnvelope.accountEpoch, task)
        if (!request.identity.sameAttempt(expectedIdentity)) {
            return rejected("request identity does not match persisted task")
        }

        val ownedKeys = task.ownedFileKeys.toSet()
        // Keys use the task's device MAC on both sides. An empty file list passes this check,
        // because any is false on an empty list.
        val requestedKeys = request.files.map { it.key(task.deviceMac) }
        if (requestedKeys.any { it !in ownedKeys }) {
            return rejected("request contains a file outside the persisted task")
        }

        val engine = registry.engineFor(task.deviceType)
            ?: return rejected("no engine for ${task.deviceType}")
        // A configured admissionFor is authoritative: its null result does not fall back to request.admission.
        val rawAdmission = requestAdmissionFor
            ?.invoke(request.copy(startOrigin = request.startOrigin ?: task.origin))
            ?: if (admissionFor != null) {
                admissionFor.invoke(request.identity, request.startOrigin ?: task.origin)
            } else {
                request.admission
            }
        // For a manual selection, a null raw admission stays null. The first lambda is true only
        // when the live queue holds exactly one matching file that has a manual selection id and
        // was accepted. The second lambda tests whether the key is still eligible.
        val admission = if (request.manualSelectionId != null) {
            rawAdmission?.restrictedTo(
                requestedKeys.toSet(),
                { key ->
                    liveQueueFor?.invoke(request.identity)
                        ?.singleOrNull { it.key(request.identity.deviceMac) == key }
                        ?.let { it.manualSelectionId != null && it.manualSelectionAccepted == true } == true
                },
            ) { key ->
                // With a live queue configured, only its answer counts; the persisted files are used otherwise.
                val live = (liveQueueFor?.invoke(request.identity) ?: task.files.takeIf { liveQueueFor == null })
                    ?.singleOrNull { it.key(request.identity.deviceMac) == key }
                // A file that requires original resume qualifies only while IMPORTING and already
                // started. A missing or duplicated key yields false, because singleOrNull returns
                // null.
                live?.let {
                    (it.manualSelectionId == request.manualSelectionId ||
                        it.manualSelectionAccepted == true) &&
                        (it.requiresOriginalResume != true ||
                            (it.state == ImportFileState.IMPORTING && it.hasEverStarted == true))
                } == true
            }
        } else {
            rawAdmission
        }
        // A null admission skips this check. A non-null admission that cannot send produces its
        // own rejected start result.
        if (admission != null && !admission.canSend()) {
            return RequestPreparation.Rejected(admission.rejectedStart("import admission changed"))
        }
        // The batch count is always the full persisted file count. When hooks are configured,
        // liveFiles and pendingManualAdmission become suppliers that re-query for this identity
        // when called, replacing the request's own values.
        val effectiveRequest = request.copy(
            originalBatchFileCount = task.files.size,
            admission = admission,
            liveFiles = liveQueueFor?.let { queue -> { queue(request.identity) } } ?: request.liveFiles,
            pendingManualAdmission = pendingAdmissionFor?.let { pending -> { pending(request.identity) } }
                ?: request.pendingManualAdmission,
        )
        return RequestPreparation.Ready(engine, effectiveRequest)
    }

    private fun rejected(reason: String): RequestPreparation =
        RequestPreparation.Rejected(DeviceImportStartResult.Rejected(reason))

    sealed interface RequestPreparation {
        data class Ready(
            val engine: DeviceFileImportEngine,
            val request: DeviceFileImportRequest,
        ) : RequestPreparation

        data class Rejected(val result: DeviceImportStartResult.Rejected) : RequestPreparation
    }
}
