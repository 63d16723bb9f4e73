package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class RecordingSink(
    private val identityGate: ImportTaskIdentityGate,
) {
    /**
     * Abandon an unconfirmed MR20 prefix: fresh metadata is written and the
     * part file is replaced with an empty one, so the receive restarts at zero.
     */
    internal suspend fun prepareMr20ZeroRestart(
        request: RecordingSinkRequest,
        expectedSizeBytes: Long,
    ): Boolean {
        val identity = request.identity
        if (identity.deviceType != DeviceType.MR20 || !identityGate.isCurrent(identity)) return false
        val paths = resumablePaths(request)
        // A symbolic link at any of the three paths aborts the restart, since the move and
        // metadata write would follow it outside the resumable directory.
        if (
            listOf(paths.partFile, paths.metadata, paths.finalFile)
                .any { Files.isSymbolicLink(it.toPath()) }
        ) return false
        val current = inspectResume(request, expectedSizeBytes) as? RecordingResumeInspection.Resume
            ?: return false
        // A committed final file is never reset; only an unconfirmed prefix is retired.
        if (current.point.committedFinal) return false

        val metadata = ResumeMetadata.from(
            request,
            0L,
            0L,
            expectedSizeBytes,
            sha256(paths.partFile, 0L),
            false,
        )
        val reset = runCatching {
            Files.createTempFile(paths.parent.toPath(), paths.partFile.name + ".zero-", ".tmp")
                .toFile()
        }.getOrElse { return false }
        return try {
            // An empty file is synced before it can replace the part file, so a crash after the
            // move cannot leave stale bytes under the zeroed metadata.
            FileOutputStream(reset, false).use { stream -> stream.fd.sync() }
            // Identity is rechecked between each durable step, so a superseded import stops before
            // touching files the newer import may own; metadata is written before the part file is
            // emptied.
            identityGate.isCurrent(identity) &&
                metadata.write(paths.metadata) &&
                identityGate.isCurrent(identity) &&
                Files.move(
                    reset.toPath(),
                    paths.partFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                .let { identityGate.isCurrent(identity) }
        } catch (error: Exception) {
            false
        } finally {
            // After a successful move this delete finds nothing; after any failure it removes the
            // temp file so no stray .zero- files accumulate.
            reset.delete()
        }
    }

    /**
     * A prefix counts as unconfirmed when it has bytes, no accepted loss, and was received over
     * Wi-Fi or has no recorded transport; a null receivedViaWifi counts as Wi-Fi.
     */
    private fun needsFreshMr20Receive(
        point: RecordingResumePoint,
        request: RecordingSinkRequest,
    ): Boolean =
        request.identity.deviceType == DeviceType.MR20 &&
            !point.committedFinal &&
            point.acceptedLoss == null &&
            point.offsetBytes > 0 &&
            point.receivedViaWifi != false

    /**
     * Inspect a resume for an MR20 Wi-Fi receive. A prefix that needs a fresh
     * receive is restarted from zero; when only trusted bytes may be kept for
     * the upgrade, bytes past the trusted offset are rolled back.
     */
    internal suspend fun inspectMr20WifiResume(
        request: RecordingSinkRequest,
        expectedSizeBytes: Long,
        trustedOnlyForUpgrade: Boolean,
    ): RecordingResumeInspection {
        val inspection = inspectResume(request, expectedSizeBytes)
        if (inspection !is RecordingResumeInspection.Resume) return inspection
        val point = inspection.point
        if (!needsFreshMr20Receive(point, request)) {
            if (!trustedOnlyForUpgrade) return inspection
            if (request.identity.deviceType != DeviceType.MR20) {
                return RecordingResumeInspection.Rejected("Wi-Fi handoff requires MR20")
            }
            // Nothing to roll back when offset already equals the trusted offset, e.g. both 4096.
            if (point.committedFinal || point.offsetBytes == point.trustedOffsetBytes) {
                return inspection
            }

            // Roll back the bytes past the trusted offset before the Wi-Fi
            // receive continues.
            if (!identityGate.isCurrent(request.identity)) {
                return RecordingResumeInspection.Rejected("stale import identity")
            }
            val prepared = rollbackUnverifiedPrefix(
                request = request,
                point = point,
                durableBeforeTruncate = true,
            )
            if (!identityGate.isCurrent(request.identity)) {
                return RecordingResumeInspection.Rejected("stale import identity")
            }
            return when (prepared) {
                is RecordingBleResumePreparation.Direct ->
                    RecordingResumeInspection.Resume(prepared.point)
                is RecordingBleResumePreparation.Rejected ->
                    RecordingResumeInspection.Rejected(prepared.reason)
                is RecordingBleResumePreparation.Verify ->
                    error("rollback cannot require candidate verification")
            }
        }
        if (!prepareMr20ZeroRestart(request, expectedSizeBytes)) {
            return RecordingResumeInspection.Rejected(
                "unconfirmed Wi-Fi prefix retirement failed",
            )
        }
        // Inspect again so the caller resumes from the freshly written zero-offset state.
        return inspectResume(request, expectedSizeBytes)
    }

}
