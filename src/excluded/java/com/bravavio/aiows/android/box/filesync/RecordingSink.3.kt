package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files

class RecordingSink(
    private val identityGate: ImportTaskIdentityGate,
) {
    suspend fun prepareBleResume(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
        verifyTrustedPrefix: Boolean,
        discardKnownShortReadPrefix: Boolean,
    ): RecordingBleResumePreparation {
        // A fresh MR20 receive discards everything, including any unconfirmed Wi-Fi prefix, and
        // restarts at zero with nothing trusted.
        if (point.needsFreshMr20Receive(request)) {
            if (!prepareMr20ZeroRestart(request, point.authoritativeSizeBytes)) {
                return RecordingBleResumePreparation.Rejected(
                    "unconfirmed Wi-Fi prefix retirement failed",
                )
            }
            return RecordingBleResumePreparation.Direct(
                point = RecordingResumePoint(
                    offsetBytes = 0L,
                    authoritativeSizeBytes = point.authoritativeSizeBytes,
                    trustedOffsetBytes = 0L,
                    committedFinal = false,
                    unconfirmedWifiPrefix = false,
                ),
            )
        }
        // An accepted loss on an uncommitted copy always retires the playable copy, so the branch
        // below is reached for a loss only when the point is committed final, where it is skipped
        // too.
        if (point.acceptedLoss != null && !point.committedFinal) {
            return retireUncommittedPlayableLoss(request, point)
        }
        if (
            (discardKnownShortReadPrefix || point.acceptedLoss != null) &&
            !point.committedFinal
        ) {
            if (request.identity.deviceType != DeviceType.MR20) {
                return RecordingBleResumePreparation.Rejected(
                    "short read fact on non MR20 source",
                )
            }
            // Short-read prefix retirement is supported only for MR20 sources; other devices are
            // rejected rather than resumed from a prefix that is known to be short.
            val session = beginResumable(
                request = request,
                authoritativeSizeBytes = point.authoritativeSizeBytes,
                point = point,
            ) ?: return RecordingBleResumePreparation.Rejected(
                "known short read prefix unavailable",
            )
            val retired = session.retireShortReadPrefix()
                ?: return RecordingBleResumePreparation.Rejected(
                    "known short read prefix retirement failed",
                )
            return RecordingBleResumePreparation.Direct(retired)
        }
        val preparation = prepareBleResumeBase(request, point)
        if (preparation !is RecordingBleResumePreparation.Direct) return preparation
        // A zero offset has no prefix to verify, so the base preparation is used as is.
        if (preparation.point.offsetBytes <= 0L) return preparation
        // Verification is forced when the final source must be checked, and is optional for
        // uncommitted prefixes, controlled by the caller.
        val shouldVerify = preparation.point.requiresFinalSourceVerification ||
            (verifyTrustedPrefix && !preparation.point.committedFinal)
        if (!shouldVerify) return preparation
        val wifiPreparation = prepareWifiResume(request, preparation.point)
            ?: return RecordingBleResumePreparation.Rejected(
                "trusted prefix overlap unavailable",
            )
        return RecordingBleResumePreparation.Verify(
            point = preparation.point,
            requestOffset = wifiPreparation.requestOffsetBytes,
            verifier = BleCandidateVerifier(
                expectedOverlap = wifiPreparation.overlap,
                candidateBytes = preparation.point.offsetBytes,
            ),
        )
    }

    internal suspend fun prepareWifiResume(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
    ): RecordingWifiResumePreparation? {
        if (!identityGate.isCurrent(request.identity)) return null
        if (point.offsetBytes <= 0L) return null
        // Non-committed resumes read the overlap from the part file; a committed final resumes
        // from the committed source only when stored metadata still matches the request, and any
        // read failure means no Wi-Fi resume.
        val paths = resumablePaths(request)
        val source = if (point.committedFinal) {
            val metadata = runCatching {
                ResumeMetadata.read(paths.metadata)
            }.getOrNull() ?: return null
            if (!metadata.matches(request)) return null
            resolveCommittedSource(paths, metadata) ?: return null
        } else {
            paths.partFile
        }
        // Overlap window of up to 32 KiB ending at the resume offset.
        val overlap = minOf(
            point.offsetBytes,
            32_768L,
        ).toInt()
        // The overlap ends exactly at the resume offset, so the request restarts earlier and
        // re-receives those bytes for comparison. For an offset of 10,000 the whole 10,000 bytes
        // are the overlap and the request starts at 0; for 100,000 the request starts at 67,232.
        val overlapOffset = point.offsetBytes - overlap
        val bytes = readRange(source, overlapOffset, overlap.toLong()) ?: return null
        return RecordingWifiResumePreparation(
            point = point,
            requestOffsetBytes = overlapOffset,
            overlap = bytes,
        )
    }

    private suspend fun retireUncommittedPlayableLoss(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
    ): RecordingBleResumePreparation {
        val paths = resumablePaths(request)
        val metadata = runCatching { ResumeMetadata.read(paths.metadata) }.getOrNull()
        // Every condition is checked before anything is written: the identity must still be
        // current, the stored metadata must describe this exact uncommitted loss, and the part
        // file must be a regular file, not a symlink.
        if (
            !identityGate.isCurrent(request.identity) ||
            request.identity.deviceType != DeviceType.MR20 ||
            metadata == null ||
            !metadata.matches(request) ||
            metadata.committedFinal ||
            metadata.authoritativeSizeBytes != point.authoritativeSizeBytes ||
            metadata.acceptedLoss != point.acceptedLoss ||
            Files.isSymbolicLink(paths.partFile.toPath()) ||
            !paths.partFile.isFile
        ) {
            return RecordingBleResumePreparation.Rejected(
                "playable copy retirement identity changed",
            )
        }
        // Metadata reset to zero offset is written before the truncate. If the process stops
        // between the two steps, the metadata never claims bytes that the truncate removed.
        val retiredMetadata = ResumeMetadata.from(
            request = request,
            trustedOffsetBytes = 0L,
            offsetBytes = 0L,
            authoritativeSizeBytes = point.authoritativeSizeBytes,
            digest = sha256(paths.partFile, 0L),
            committedFinal = false,
        )
        if (!retiredMetadata.write(paths.metadata)) {
            return RecordingBleResumePreparation.Rejected("playable copy retirement failed")
        }
        // The identity is checked again after the metadata write, because the suspend point may
        // have let a newer import take over; the truncate is skipped in that case.
        if (
            !identityGate.isCurrent(request.identity) ||
            !truncateAndSync(paths.partFile, 0L)
        ) {
            return RecordingBleResumePreparation.Rejected("playable copy retirement failed")
        }
        return RecordingBleResumePreparation.Direct(
            RecordingResumePoint(
                offsetBytes = 0L,
                authoritativeSizeBytes = point.authoritativeSizeBytes,
                trustedOffsetBytes = 0L,
                committedFinal = false,
            ),
        )
    }

    private suspend fun prepareBleResumeBase(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
    ): RecordingBleResumePreparation {
        if (!identityGate.isCurrent(request.identity)) {
            return RecordingBleResumePreparation.Rejected("stale import identity")
        }
        if (point.committedFinal) return RecordingBleResumePreparation.Direct(point)
        // When every written byte is already trusted, there is no candidate range to verify.
        if (point.offsetBytes == point.trustedOffsetBytes) {
            return RecordingBleResumePreparation.Direct(point)
        }
        // If the planner cannot mark or verify the candidate range between the trusted and written
        // offsets, the unverified prefix is rolled back instead of being resumed.
        val mark = BleCandidateResumePlanner.planMark(
            writtenOffset = point.offsetBytes,
            trustedOffset = point.trustedOffsetBytes,
            requestOffset = 0L,
        )
        if (mark !is BleCandidateResumePlanner.MarkPlan.Mark) {
            return rollbackUnverifiedPrefix(request, point)
        }
        val resume = BleCandidateResumePlanner.planResume(
            trustedOffset = point.trustedOffsetBytes,
            candidateOffset = point.offsetBytes,
            authoritativeOffset = point.offsetBytes,
        )
        if (resume !is BleCandidateResumePlanner.ResumePlan.Verify) {
            return rollbackUnverifiedPrefix(request, point)
        }
        val paths = resumablePaths(request)
        // The overlap comes from the local part file at the planned offset; if it cannot be read,
        // the code falls back to rollback instead of resuming unverified.
        val overlap = readRange(
            file = paths.partFile,
            offset = resume.newOffset,
            length = resume.overlapBytes,
        ) ?: return rollbackUnverifiedPrefix(
            request,
            point,
        )
        return RecordingBleResumePreparation.Verify(
            point = point,
            requestOffset = resume.newOffset,
            verifier = BleCandidateVerifier(
                expectedOverlap = overlap,
                candidateBytes = resume.candidateBytes,
            ),
        )
    }

    private companion object {
        val DEFAULT_APPEND = { file: File, bytes: ByteArray ->
            runCatching { file.appendBytes(bytes); true }.getOrDefault(false)
        }
        val DEFAULT_PROMOTE = { source: File, target: File ->
            runCatching {
                require(source.isFile)
                AtomicFileCommitter.commitFile(source, target)
                true
            }.getOrDefault(false)
        }
        /**
         * The truncate is synced to the file descriptor so the new length is durable before
         * success is reported; any exception reports false.
         */
        val DEFAULT_TRUNCATE = { file: File, length: Long ->
            runCatching {
                RandomAccessFile(file, "rw").use {
                    it.setLength(length)
                    it.fd.sync()
                }
                true
            }.getOrDefault(false)
        }
    }
}
