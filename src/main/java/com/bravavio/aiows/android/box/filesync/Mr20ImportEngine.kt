/*
 * Guards MR20 catalog reads and import starts, then maps catalog entries to import tasks and task
 * files to sink requests. Catalog reads are refused while catalogBlocked reports true; otherwise
 * they are counted so isCatalogInProgress can report overlap. A start passes checks in order:
 * device type, disabled transport, catalog epoch, mode preparation and an admission recheck. Only
 * then is the work handed to the transport.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.utils.DateFormatter
import java.util.concurrent.atomic.AtomicInteger

/**
 * Import engine for MR20 devices. A failed catalog read is returned as a
 * [Mr20CatalogResult.Failure] carrying a [ProtocolFailure].
 */
class Mr20ImportEngine(
    private val sink: RecordingSink,
    private val transport: Mr20ImportTransport = DisabledMr20ImportTransport,
    private val catalogSource: Mr20CatalogSource = UnconfiguredMr20CatalogSource,
    private val catalogBlocked: () -> Boolean = { false },
    private val prepareMode: suspend (DeviceFileImportRequest) -> Boolean = { true },
    private val modeStartSettled: suspend (DeviceFileImportRequest) -> Unit = {},
    private val modeUnavailableReason: () -> String = {
        "Import cancelled or recording mode unconfirmed"
    }
) : DeviceFileImportEngine {
    override val deviceType: DeviceType = DeviceType.MR20
    // Number of catalog requests currently running; overlapping calls each add one, so the value
    // can exceed 1.
    private val activeCatalogCalls = AtomicInteger(0)

    suspend fun enumerateCatalog(): Mr20CatalogResult =
        enumerateCatalogWith { catalogSource.enumerate() }

    suspend fun enumerateCatalogDirectories(
        directories: List<String>
    ): Mr20CatalogResult = enumerateCatalogWith { catalogSource.enumerateDirectories(directories) }

    private suspend fun enumerateCatalogWith(
        request: suspend () -> Mr20CatalogResult
    ): Mr20CatalogResult {
        // A blocked read never runs the request or touches the counter, and its BUSY failure
        // carries a placeholder identity of zeros.
        if (catalogBlocked()) {
            return Mr20CatalogResult.Failure(
                ProtocolFailure(
                    Mr20CatalogRequestIdentity(0L, DeviceType.MR20, "unavailable", 0L, 0L),
                    ProtocolFailure.Reason.BUSY,
                    "MR20 delete session owns the file control channel"
                )
            )
        }
        // The decrement sits in finally, so the counter returns to its earlier value even when the
        // request throws or the coroutine is cancelled.
        activeCatalogCalls.incrementAndGet()
        try {
            return request()
        } finally {
            activeCatalogCalls.decrementAndGet()
        }
    }

    // With two overlapping reads the counter is 2; after the first ends it is 1, so this still
    // returns true.
    internal fun isCatalogInProgress(): Boolean = activeCatalogCalls.get() > 0

    override suspend fun start(request: DeviceFileImportRequest): DeviceImportStartResult {
        if (request.identity.deviceType != deviceType) {
            return DeviceImportStartResult.Rejected(
                "MR20 engine received ${request.identity.deviceType}"
            )
        }
        // The disabled transport gives its own result before the epoch check, so prepareMode and
        // modeStartSettled are not called in this case.
        if (transport === DisabledMr20ImportTransport) return transport.start(request, sink)
        if (request.catalogSessionEpoch == null) {
            return DeviceImportStartResult.Rejected("MR20 request is missing its catalog session")
        }
        // modeStartSettled runs in finally once preparation has been attempted: after a false
        // prepare, an admission rejection, a transport result or an exception.
        return try {
            if (!prepareMode(request)) {
                DeviceImportStartResult.Rejected(modeUnavailableReason())
            } else {
                // Admission is checked again after preparation. A non-null admission that can no
                // longer send turns into a rejection, while a null admission goes straight to the
                // transport.
                request.admission
                    ?.takeIf { !it.canSend() }
                    ?.rejectedStart("import admission changed during mode preparation")
                    ?: transport.start(request, sink)
            }
        } finally {
            modeStartSettled(request)
        }
    }
}

/**
 * Converts catalog metadata into an import task file. When [clockEpochMs] is
 * absent the recording time is parsed from the file name; returns null when
 * neither is available.
 */
fun DeviceCatalogFile.toMr20ImportTaskFile(clockEpochMs: Long? = null): ImportTaskFile? {
    // An explicit clock value wins over the file name, and a name that cannot be parsed makes the
    // whole conversion return null.
    val epochMs = clockEpochMs
        ?: DateFormatter.parseFileNameToEpochMs(name)
        ?: return null
    return ImportTaskFile(
        dir = directory,
        recordingId = SyncedDeviceFileStore.recordingId(name),
        name = name,
        recordingEpochMs = epochMs,
        durationSec = timeSeconds.toInt(),
        catalogSizeBytes = sizeBytes
    )
}

fun ImportTaskFile.toMr20RecordingSinkRequest(
    identity: ImportTaskIdentity
): RecordingSinkRequest? {
    // A stored recordingEpochMs is preferred; otherwise the file name is parsed, and failure
    // yields null.
    val provenanceEpochMs = recordingEpochMs ?: DateFormatter.parseFileNameToEpochMs(name) ?: return null
    // Every MR20 sink request is labelled audio/mpeg.
    return RecordingSinkRequest(
        identity = identity,
        deviceDir = dir,
        sourceFileName = name,
        recordingId = recordingId,
        recordedAtMs = provenanceEpochMs,
        durationSec = durationSec,
        mimeType = "audio/mpeg"
    )
}
