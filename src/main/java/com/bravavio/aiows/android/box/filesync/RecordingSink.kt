/*
 * Stores device recordings under a root directory and lets an interrupted receive resume: a part
 * file holds the received bytes and a properties file beside it records the offset, trusted
 * offset, declared size and a SHA-256 of the prefix. inspectResume reads that metadata and checks
 * it against the bytes on disk to produce a resume point. prepareBleResume and
 * inspectMr20WifiResume can then adjust the point by rolling back unverified bytes, restarting
 * from zero, or returning overlap bytes to verify. begin or beginResumable opens a Session whose
 * append, checkpoint and commit calls grow the part file, rename it to the final mp3, rewrite the
 * metadata as committed and record the result in the ledger. Most steps first ask identityGate
 * whether the import attempt is still current and stop when it is not, and appends, renames and
 * truncation go through constructor functions that report failure as false.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.Properties

/**
 * The four function parameters default to implementations that return false instead of throwing;
 * rollbackFinal defaults to the same rename as promotePart but is called with the final file first
 * and the part file second, moving a promoted file back.
 */
class RecordingSink(
    private val rootDir: File,
    private val ledger: ImportedRecordingLedger,
    private val identityGate: ImportTaskIdentityGate,
    private val appendBytes: (File, ByteArray) -> Boolean = DEFAULT_APPEND,
    private val promotePart: (File, File) -> Boolean = DEFAULT_PROMOTE,
    private val rollbackFinal: (File, File) -> Boolean = DEFAULT_PROMOTE,
    private val truncateBytes: (File, Long) -> Boolean = DEFAULT_TRUNCATE,
) {
    /**
     * Exposes the root given at construction unchanged; every recording directory built by
     * recordingDirectory lies below it.
     */
    internal val controlledAudioRoot: File get() = rootDir
    private companion object {
        const val RESUME_SCHEMA = 2
        /**
         * Tail boundary marker stored in metadata; ResumeMetadata.from writes it for every MR20
         * request, and read accepts only this value or its absence, so only metadata without it
         * takes the legacy MR20 tail paths.
         */
        const val MR20_TAIL_BOUNDARY_VERSION = 1
        /**
         * Default checkpoint spacing: a session checkpoints once the part file has grown at least
         * this many bytes past the last durable offset, e.g. five 1000-byte appends from offset 0
         * reach 5000 and trigger the first checkpoint.
         */
        const val CHECKPOINT_INTERVAL_BYTES = 4096L
        /**
         * Opens the file in append mode for each call; any exception, including a missing parent
         * directory, becomes false.
         */
        val DEFAULT_APPEND: (File, ByteArray) -> Boolean = { file, bytes ->
            runCatching { FileOutputStream(file, true).use { it.write(bytes) }; true }.getOrDefault(false)
        }
        /**
         * File.renameTo reports failure by returning false rather than by throwing, which matches
         * the Boolean contract of promotePart.
         */
        val DEFAULT_PROMOTE: (File, File) -> Boolean = { part, target -> part.renameTo(target) }
        /**
         * Sets the length and syncs the descriptor before returning, so a successful result means
         * the shortened length has been flushed; any exception becomes false.
         */
        val DEFAULT_TRUNCATE: (File, Long) -> Boolean = { file, length ->
            runCatching { RandomAccessFile(file, "rw").use { it.setLength(length); it.fd.sync() }; true }
                .getOrDefault(false)
        }
    }

    /**
     * Removes resume leftovers for every file of a task that never reached storage, but only when
     * the identity describes the same attempt as the task; the result is true only when each
     * deletion succeeded, and `all` stops at the first file whose cleanup fails, leaving later
     * files untouched.
     */
    fun discardUnfinishedTask(identity: ImportTaskIdentity, task: ImportTask): Boolean {
        // The comparison identity is rebuilt from the task with the caller's own account epoch, so
        // a mismatch in any other attempt field returns false before anything is deleted.
        if (!identity.sameAttempt(ImportTaskIdentity.of(identity.accountEpoch, task))) return false
        return task.files.all { file ->
            if (file.state == ImportFileState.DONE || file.localAudioPath != null) return@all true
            // The request is built only to derive paths; recording directory and file names depend
            // on identity, device dir, recording id and task id, not on the timing fields.
            val paths = resumablePaths(RecordingSinkRequest(
                identity = identity,
                deviceDir = file.dir,
                sourceFileName = file.name,
                recordingId = file.recordingId,
                recordedAtMs = file.recordingEpochMs,
                durationSec = file.durationSec,
            ))
            // An existing final mp3 means the recording was promoted, so its resume part and
            // metadata are left in place.
            if (paths.finalFile.exists()) return@all true
            // Prefix shared by the task's resume part ("<recording>.<task>.resume.part") and by
            // numbered attempt parts created by begin ("<recording>.<task>.<attemptId>.part").
            val segment = "${stableSegment(file.recordingId)}.${stableSegment(identity.taskId)}."
            // A candidate qualifies when it is exactly the resume part, or when the text between
            // prefix and ".part" parses as an integer, e.g. "x-1a.t-2b.7.part"; other files of the
            // same recording are not deleted.
            paths.parent.listFiles().orEmpty().filter {
                it.isFile && it.name.startsWith(segment) && it.name.endsWith(".part") &&
                    (it.name == paths.partFile.name || it.name.removePrefix(segment).removeSuffix(".part").toIntOrNull() != null)
            }.all { !it.exists() || it.delete() } &&
                (!paths.metadata.exists() || paths.metadata.delete()) &&
                File(paths.parent, "${paths.metadata.name}.tmp").let { tmp -> !tmp.exists() || tmp.delete() }
        }
    }

    /**
     * Produces FromZero when no metadata file exists, Rejected when metadata or bytes cannot be
     * trusted, and Resume otherwise; for legacy MR20 checkpoints it also rewrites the metadata and
     * truncates the part file before answering.
     */
    suspend fun inspectResume(
        request: RecordingSinkRequest,
        expectedSizeBytes: Long? = null,
    ): RecordingResumeInspection {
        // Checked first so a superseded attempt never reads or changes resume files.
        if (!identityGate.isCurrent(request.identity)) {
            return RecordingResumeInspection.Rejected("stale import identity")
        }
        val paths = resumablePaths(request)
        if (!paths.metadata.isFile) return RecordingResumeInspection.FromZero
        // Unreadable metadata, including a failing schema or boundary check in read, rejects
        // instead of restarting from zero, so a damaged checkpoint is not silently overwritten.
        val metadata = runCatching { ResumeMetadata.read(paths.metadata) }.getOrNull()
            ?: return RecordingResumeInspection.Rejected("resume metadata unreadable")
        // Ties the checkpoint to account epoch, device type, device address, task id, device dir
        // and source file name; recording id is already part of the path.
        if (!metadata.matches(request)) {
            return RecordingResumeInspection.Rejected("resume metadata identity mismatch")
        }
        // Keeps the invariant 0 <= trustedOffsetBytes <= offsetBytes, with a non-negative declared
        // size.
        if (metadata.offsetBytes < 0L || metadata.authoritativeSizeBytes < 0L ||
            metadata.trustedOffsetBytes < 0L || metadata.trustedOffsetBytes > metadata.offsetBytes
        ) {
            return RecordingResumeInspection.Rejected("resume metadata bounds invalid")
        }
        // An accepted loss must be valid, declare the same size as the metadata, cover exactly the
        // received offset and carry the same hash as the prefix; outside MR20 it is accepted only
        // as an end-marker completion.
        if (metadata.acceptedLoss?.let {
                !it.valid ||
                    (request.identity.deviceType != DeviceType.MR20 && !it.isEndMarkerCompletion) ||
                    it.declaredBytes != metadata.authoritativeSizeBytes ||
                    it.receivedBytes != metadata.offsetBytes ||
                    it.sha256 != metadata.prefixSha256
            } == true
        ) {
            return RecordingResumeInspection.Rejected("accepted loss metadata invalid")
        }
        // Null unless the final file, or for an end-marker loss the received copy, is a regular
        // non-link file whose length and prefix hash equal the metadata.
        val committedSource = resolveCommittedSource(paths, metadata)
        // With && binding tighter than ||, this is true for committed metadata, or when the prefix
        // is complete or carries a valid loss, the part file is gone and a committed source
        // verifies, which is the state commit leaves when the rename succeeded but committed
        // metadata was not written.
        val promotionRecoverable = metadata.committedFinal ||
            (metadata.offsetBytes == metadata.authoritativeSizeBytes ||
                metadata.acceptedLoss?.valid == true) &&
            (!paths.partFile.exists() && committedSource != null)
        // Committed or recoverable states resume from the promoted file; every other state resumes
        // from the part file.
        val source = when {
            metadata.committedFinal || promotionRecoverable -> {
                committedSource ?: return RecordingResumeInspection.Rejected("committed bytes missing")
            }
            else -> paths.partFile
        }
        // A source shorter than the checkpoint lost bytes and rejects; a longer one may hold bytes
        // appended after the last checkpoint.
        if (!source.isFile || source.length() < metadata.offsetBytes) {
            return RecordingResumeInspection.Rejected("resume bytes missing")
        }
        val promotionSource = promotionRecoverable
        // Only part files are cut back to the checkpoint, e.g. a 9000-byte part with offset 8192
        // is truncated to 8192; committed sources are never shortened here.
        if (!promotionSource && source.length() > metadata.offsetBytes &&
            runCatching { RandomAccessFile(source, "rw").use { it.setLength(metadata.offsetBytes) } }
                .isFailure
        ) {
            return RecordingResumeInspection.Rejected("resume prefix truncate failed")
        }
        // The hash is recomputed over exactly offsetBytes, so truncation must already have brought
        // the length down to the checkpoint.
        if (source.length() != metadata.offsetBytes ||
            sha256(source, metadata.offsetBytes) != metadata.prefixSha256
        ) {
            return RecordingResumeInspection.Rejected("resume prefix validation failed")
        }
        // Legacy committed MR20 files, without a tail boundary version, get their last up to five
        // bytes inspected; an offset of 3 reads bytes 0..2, and an offset of 0 makes readRange
        // fail and rejects.
        val hasPossibleFooterSuffix = if (promotionSource &&
            request.identity.deviceType == DeviceType.MR20 && metadata.mr20TailBoundaryVersion == null
        ) {
            val tail = readRange(
                source,
                (metadata.offsetBytes - 5L).coerceAtLeast(0L),
                minOf(5L, metadata.offsetBytes),
            ) ?: return RecordingResumeInspection.Rejected("legacy final tail unreadable")
            tail.hasPossibleMr20FooterSuffix()
        } else false
        // Metadata is used unchanged for committed sources, for other device types and for
        // checkpoints that already carry the tail boundary version.
        val effective = when {
            promotionSource || request.identity.deviceType != DeviceType.MR20 ||
                metadata.mr20TailBoundaryVersion != null -> metadata
            else -> {
                // Legacy MR20 checkpoints without a tail boundary are rolled back by up to 5 bytes
                // and re-checkpointed before resuming.
                val offset = (metadata.trustedOffsetBytes - 5L)
                    .coerceAtLeast(0L).let {
                        // With a trusted offset the cut is trusted-5, e.g. trusted 100 and offset
                        // 200 give offset 95; with trusted 0 it is offset-5, e.g. 200 becomes 195,
                        // and both are clamped at zero.
                        if (metadata.trustedOffsetBytes > 0L) it
                        else (metadata.offsetBytes - 5L).coerceAtLeast(0L)
                    }
                // The prefix hash is computed on the untruncated file up to the new offset, which
                // covers the same bytes that remain after truncation.
                val upgraded = metadata.copy(
                    offsetBytes = offset,
                    trustedOffsetBytes = (metadata.trustedOffsetBytes - 5L)
                        .coerceAtLeast(0L),
                    prefixSha256 = sha256(source, offset),
                    mr20TailBoundaryVersion = MR20_TAIL_BOUNDARY_VERSION,
                )
                // Rechecked right before disk changes, because the hashing above may have taken
                // time while the attempt was superseded.
                if (!identityGate.isCurrent(request.identity)) {
                    return RecordingResumeInspection.Rejected("stale import identity")
                }
                // Metadata is written before truncation; if truncation then fails, the part is
                // longer than the stored offset, and the next inspection trims it because the
                // boundary version is now present.
                if (!upgraded.write(paths.metadata)) {
                    return RecordingResumeInspection.Rejected("legacy tail checkpoint failed")
                }
                if (!truncateAndSync(source, upgraded.offsetBytes)) {
                    return RecordingResumeInspection.Rejected("legacy tail truncate failed")
                }
                upgraded
            }
        }
        // For a recoverable promotion the reported trusted offset equals the offset and
        // committedFinal is true even when the stored metadata still says false.
        return RecordingResumeInspection.Resume(RecordingResumePoint(
            offsetBytes = effective.offsetBytes,
            authoritativeSizeBytes = effective.authoritativeSizeBytes,
            trustedOffsetBytes = if (promotionSource) effective.offsetBytes else effective.trustedOffsetBytes,
            committedFinal = promotionSource,
            requiresFinalSourceVerification = hasPossibleFooterSuffix,
            acceptedLoss = effective.acceptedLoss,
            receivedViaWifi = effective.receivedViaWifi,
        ))
    }

    /**
     * Abandon an unconfirmed MR20 prefix: fresh metadata is written and the
     * part file is replaced with an empty one, so the receive restarts at zero.
     */
    internal suspend fun prepareMr20ZeroRestart(
        request: RecordingSinkRequest,
        expectedSizeBytes: Long,
    ): Boolean {
        // Only MR20 attempts that are still current may be reset.
        val identity = request.identity
        if (identity.deviceType != DeviceType.MR20 || !identityGate.isCurrent(identity)) return false
        val paths = resumablePaths(request)
        // Refuses to act when any of the three paths is a symbolic link, so the move below cannot
        // redirect writes outside the directory.
        if (
            listOf(paths.partFile, paths.metadata, paths.finalFile)
                .any { Files.isSymbolicLink(it.toPath()) }
        ) return false
        // Requires an existing checkpoint that inspects as Resume, so missing or rejected metadata
        // returns false; the inspection itself may perform the legacy tail upgrade.
        val current = inspectResume(request, expectedSizeBytes) as? RecordingResumeInspection.Resume
            ?: return false
        // A committed final is never reset to zero here.
        if (current.point.committedFinal) return false

        // Positional arguments are offset 0, trusted offset 0, the expected size, the hash of an
        // empty prefix and uncommitted; hashing with limit 0 reads no bytes of the part file.
        val metadata = ResumeMetadata.from(
            request,
            0L,
            0L,
            expectedSizeBytes,
            sha256(paths.partFile, 0L),
            false,
        )
        // The empty replacement is created in the same directory so the later move can be atomic.
        val reset = runCatching {
            Files.createTempFile(paths.parent.toPath(), paths.partFile.name + ".zero-", ".tmp")
                .toFile()
        }.getOrElse { return false }
        return try {
            // Opening without append and syncing leaves a durable empty file.
            FileOutputStream(reset, false).use { stream -> stream.fd.sync() }
            // The chain stops at the first false: metadata saying zero is stored before the part
            // file is replaced, and the move's value is discarded in favour of a final identity
            // check.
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
            // A failed atomic move, for instance on a filesystem without atomic rename, throws and
            // ends here as false.
            false
        } finally {
            // Runs in every case; after a successful move the temporary path no longer exists and
            // the delete has nothing to remove.
            reset.delete()
        }
    }

    /**
     * True for an uncommitted MR20 prefix with bytes and no accepted loss whose receive channel is
     * Wi-Fi or unknown; only an explicit false keeps the prefix.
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
        // A non-Resume inspection is passed through unchanged to the caller.
        val inspection = inspectResume(request, expectedSizeBytes)
        if (inspection !is RecordingResumeInspection.Resume) return inspection
        val point = inspection.point
        if (!needsFreshMr20Receive(point, request)) {
            // Without the upgrade restriction the inspected point is used as is.
            if (!trustedOnlyForUpgrade) return inspection
            if (request.identity.deviceType != DeviceType.MR20) {
                return RecordingResumeInspection.Rejected("Wi-Fi handoff requires MR20")
            }
            // Nothing lies past the trusted offset, so there is nothing to roll back.
            if (point.committedFinal || point.offsetBytes == point.trustedOffsetBytes) {
                return inspection
            }

            // Roll back the bytes past the trusted offset before the Wi-Fi
            // receive continues.
            if (!identityGate.isCurrent(request.identity)) {
                return RecordingResumeInspection.Rejected("stale import identity")
            }
            // Requests metadata before truncation, so a crash between the two leaves metadata
            // pointing at the trusted offset and a longer part file that the next inspection
            // trims.
            val prepared = rollbackUnverifiedPrefix(
                request = request,
                point = point,
                durableBeforeTruncate = true,
            )
            if (!identityGate.isCurrent(request.identity)) {
                return RecordingResumeInspection.Rejected("stale import identity")
            }
            // rollbackUnverifiedPrefix returns only Direct or Rejected, so the Verify branch
            // throws if it is ever reached.
            return when (prepared) {
                is RecordingBleResumePreparation.Direct ->
                    RecordingResumeInspection.Resume(prepared.point)
                is RecordingBleResumePreparation.Rejected ->
                    RecordingResumeInspection.Rejected(prepared.reason)
                is RecordingBleResumePreparation.Verify ->
                    error("rollback cannot require candidate verification")
            }
        }
        // After a successful reset the point is read back from disk, which yields an offset of
        // zero.
        if (!prepareMr20ZeroRestart(request, expectedSizeBytes)) {
            return RecordingResumeInspection.Rejected(
                "unconfirmed Wi-Fi prefix retirement failed",
            )
        }
        return inspectResume(request, expectedSizeBytes)
    }

    /**
     * Cases are tried in order: Wi-Fi or unknown MR20 prefixes restart from zero, uncommitted
     * accepted losses are retired, known short-read prefixes are retired through a session, and
     * the rest go through prepareBleResumeBase with optional overlap verification.
     */
    suspend fun prepareBleResume(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
        verifyTrustedPrefix: Boolean,
        discardKnownShortReadPrefix: Boolean,
    ): RecordingBleResumePreparation {
        // The returned point marks the receive as not via Wi-Fi, so needsFreshMr20Receive is false
        // for it on a later call.
        if (needsFreshMr20Receive(point, request)) {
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
                    receivedViaWifi = false,
                ),
            )
        }
        // An uncommitted accepted loss is reset to an empty part rather than continued.
        if (point.acceptedLoss != null && !point.committedFinal) {
            return retireUncommittedPlayableLoss(request, point)
        }
        // Because the uncommitted accepted-loss case returned above, this branch is entered
        // through discardKnownShortReadPrefix on an uncommitted point.
        if (
            (discardKnownShortReadPrefix || point.acceptedLoss != null) &&
            !point.committedFinal
        ) {
            if (request.identity.deviceType != DeviceType.MR20) {
                return RecordingBleResumePreparation.Rejected(
                    "short read fact on non MR20 source",
                )
            }
            // Opening a session rewrites the metadata from the point and requires the part file
            // length to equal its offset; it is opened only to call retireShortReadPrefix and is
            // not returned.
            val session = beginResumable(
                request = request,
                authoritativeSizeBytes = point.authoritativeSizeBytes,
                resumePoint = point,
                checkpointIntervalBytes = CHECKPOINT_INTERVAL_BYTES,
                trustTcpAfterCheckpoint = false,
                receiveAgainFromCommittedFinal = false,
            ) ?: return RecordingBleResumePreparation.Rejected(
                "known short read prefix unavailable",
            )
            val retired = session.retireShortReadPrefix()
                ?: return RecordingBleResumePreparation.Rejected(
                    "known short read prefix retirement failed",
                )
            return RecordingBleResumePreparation.Direct(retired)
        }
        // Handles identity, committed and fully trusted points, and rollback or overlap
        // verification of unverified bytes.
        val preparation = prepareBleResumeBase(request, point)
        if (preparation !is RecordingBleResumePreparation.Direct) return preparation
        // An empty prefix has no bytes to compare.
        if (preparation.point.offsetBytes <= 0L) return preparation
        // Verification is forced for legacy finals with a possible footer suffix, and on request
        // for uncommitted points.
        val shouldVerify = preparation.point.requiresFinalSourceVerification ||
            (verifyTrustedPrefix && !preparation.point.committedFinal)
        if (!shouldVerify) return preparation
        // The overlap ends at the resume offset, so the verifier compares device bytes from
        // requestOffsetBytes with the local copy.
        val wifiPreparation = prepareWifiResume(request, preparation.point)
            ?: return RecordingBleResumePreparation.Rejected(
                "trusted prefix overlap unavailable",
            )
        return RecordingBleResumePreparation.Verify(
            point = preparation.point,
            requestOffsetBytes = wifiPreparation.requestOffsetBytes,
            verifier = BleCandidateVerifier(
                localOverlap = wifiPreparation.overlap,
                candidateBytes = preparation.point.offsetBytes,
            ),
        )
    }

    /**
     * Returns null instead of a failure reason when the identity is stale, the offset is zero,
     * committed metadata no longer verifies, or the range cannot be read.
     */
    internal suspend fun prepareWifiResume(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
    ): RecordingWifiResumePreparation? {
        if (!identityGate.isCurrent(request.identity)) return null
        if (point.offsetBytes <= 0L) return null
        val paths = resumablePaths(request)
        // A committed point may have no part file, so the source is re-resolved from metadata and
        // must still hash correctly.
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
        // E.g. offset 50000 gives a 32768-byte overlap starting at 17232; offset 1000 gives 1000
        // bytes starting at 0.
        val overlapOffset = point.offsetBytes - overlap
        val bytes = readRange(source, overlapOffset, overlap.toLong()) ?: return null
        return RecordingWifiResumePreparation(
            point = point,
            requestOffsetBytes = overlapOffset,
            overlap = bytes,
        )
    }

    /**
     * Resets an uncommitted accepted-loss prefix to zero bytes, after confirming that the stored
     * metadata still describes the same size and loss as the point.
     */
    private suspend fun retireUncommittedPlayableLoss(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
    ): RecordingBleResumePreparation {
        val paths = resumablePaths(request)
        val metadata = runCatching { ResumeMetadata.read(paths.metadata) }.getOrNull()
        // Any drift between the point and disk, a non-MR20 device, a linked part file or a missing
        // part rejects without writes.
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
        // The new metadata drops the accepted loss and records zero bytes with the empty-prefix
        // hash.
        val retiredMetadata = ResumeMetadata.from(
            request = request,
            trustedOffsetBytes = 0L,
            offsetBytes = 0L,
            authoritativeSizeBytes = point.authoritativeSizeBytes,
            prefixSha256 = sha256(paths.partFile, 0L),
            committedFinal = false,
        )
        // Metadata is stored before truncation; if truncation fails, the next inspection finds a
        // longer uncommitted part and cuts it to zero.
        if (!retiredMetadata.write(paths.metadata)) {
            return RecordingBleResumePreparation.Rejected("playable copy retirement failed")
        }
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

    /**
     * Points that are committed or whose offset equals the trusted offset resume directly;
     * otherwise the planner decides between verifying a candidate and rolling back to the trusted
     * offset.
     */
    private suspend fun prepareBleResumeBase(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
    ): RecordingBleResumePreparation {
        if (!identityGate.isCurrent(request.identity)) {
            return RecordingBleResumePreparation.Rejected("stale import identity")
        }
        if (point.committedFinal) return RecordingBleResumePreparation.Direct(point)
        if (point.offsetBytes == point.trustedOffsetBytes) {
            return RecordingBleResumePreparation.Direct(point)
        }
        // The part file length is taken as the point's offset; any plan other than Mark falls back
        // to rollback.
        val mark = BleCandidateResumePlanner.planMark(
            actualFileLength = point.offsetBytes,
            trustedBytes = point.trustedOffsetBytes,
            declaredSize = point.authoritativeSizeBytes,
        )
        if (mark !is BleCandidateResumePlanner.MarkPlan.Mark) {
            return rollbackUnverifiedPrefix(request, point)
        }
        val resume = BleCandidateResumePlanner.planResume(
            trustedBytes = point.trustedOffsetBytes,
            candidateBytes = point.offsetBytes,
            actualFileLength = point.offsetBytes,
        )
        if (resume !is BleCandidateResumePlanner.ResumePlan.Verify) {
            return rollbackUnverifiedPrefix(request, point)
        }
        val paths = resumablePaths(request)
        // Overlap bytes are read from the part file at the planned offset; an unreadable range
        // also falls back to rollback.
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
            requestOffsetBytes = resume.newOffset,
            verifier = BleCandidateVerifier(
                localOverlap = overlap,
                candidateBytes = resume.candidateBytes,
            ),
        )
    }

    /**
     * Opens a non-resumable receive whose part file is named per attempt and whose session has no
     * metadata file.
     */
    suspend fun begin(request: RecordingSinkRequest): Session? {
        // Nothing is created on disk unless this import attempt is still current.
        if (!identityGate.isCurrent(request.identity)) return null
        val parent = recordingDirectory(request)
        // mkdirs creates the account, device type, address and device dir levels in one call.
        if (!parent.exists() && !parent.mkdirs()) return null

        val safeRecordingId = stableSegment(request.recordingId)
        val safeTaskId = stableSegment(request.identity.taskId)
        val finalFile = File(parent, "$safeRecordingId.mp3")
        val temporaryFile = File(
            parent,
            "$safeRecordingId.$safeTaskId.${request.identity.attemptId}.part",
        )
        // Removes numbered parts left by other attempts of the same recording and task before the
        // new part is created.
        if (!discardStaleNonResumableParts(
                parent,
                safeRecordingId,
                safeTaskId,
                temporaryFile,
            )
        ) {
            return null
        }

        // Creates or empties the part file so the session starts at zero bytes.
        val opened = runCatching {
            FileOutputStream(temporaryFile, false).use { }
        }
        if (opened.isFailure) return null
        // With no metadata file, append never checkpoints and checkpointForRecovery returns true
        // immediately.
        return Session(request, temporaryFile, finalFile)
    }

    // Deletes part files of the same recording and task left behind by other numbered attempts.
    private fun discardStaleNonResumableParts(
        parent: File,
        safeRecordingId: String,
        currentTaskId: String,
        currentTemporaryFile: File,
    ): Boolean {
        // The resume part is not matched because "resume" does not parse as an integer, e.g.
        // "x-1a.t-2b.resume.part" survives while "x-1a.t-2b.3.part" is removed.
        val prefix = "$safeRecordingId.$currentTaskId."
        val candidates = parent.listFiles().orEmpty().filter { candidate ->
            candidate.isFile &&
                candidate != currentTemporaryFile &&
                candidate.name.startsWith(prefix) &&
                candidate.name.endsWith(".part") &&
                candidate.name.removePrefix(prefix)
                    .removeSuffix(".part")
                    .toIntOrNull() != null
        }
        // `all` stops at the first failed delete, so a false result may leave other stale parts in
        // place.
        return candidates.all { stale -> !stale.exists() || stale.delete() }
    }

    /**
     * Copies a committed or recoverable final back into the resume part file so a new receive can
     * append to it without changing the final file; the returned point is uncommitted with no
     * accepted loss.
     */
    private suspend fun copyCommittedPrefixForCurrentReceive(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
    ): RecordingResumePoint? {
        if (!identityGate.isCurrent(request.identity)) return null
        val paths = resumablePaths(request)
        val temporaryCopy = File(paths.parent, "${paths.partFile.name}.receive-copy.tmp")
        val mustBeRegularFile = listOf(
            paths.partFile,
            paths.finalFile,
            paths.metadata,
            temporaryCopy,
        )
        // A temporary copy path that is a link is refused too, so the copy never writes through
        // one.
        if (mustBeRegularFile.any { Files.isSymbolicLink(it.toPath()) }) return null
        val original = runCatching { ResumeMetadata.read(paths.metadata) }.getOrNull()
            ?: return null
        val source = resolveCommittedSource(paths, original) ?: return null
        val finalRecoveryValid = original.committedFinal
        // Mirrors inspectResume's recoverable state: no part file and either a complete prefix or
        // a valid accepted loss.
        val partialRecoveryValid = !paths.partFile.exists() &&
            (
                original.offsetBytes == original.authoritativeSizeBytes ||
                    original.acceptedLoss?.valid == true
                )
        // The stored offset and the source length must both equal the point's offset, and existing
        // part or copy paths must be regular files.
        if (!original.matches(request) ||
            (!finalRecoveryValid && !partialRecoveryValid) ||
            original.offsetBytes != point.offsetBytes ||
            source.length() != point.offsetBytes ||
            (paths.partFile.exists() && !paths.partFile.isFile) ||
            (temporaryCopy.exists() && !temporaryCopy.isFile)
        ) {
            return null
        }
        // A recoverable partial state is first rewritten as committed, so if the copy fails,
        // inspection still sees a committed final.
        val metadata = if (original.committedFinal) {
            original
        } else {
            original.copy(committedFinal = true).also {
                if (!identityGate.isCurrent(request.identity) || !it.write(paths.metadata)) return null
            }
        }
        return try {
            // The copy is synced before it is moved over the part file.
            FileInputStream(source).use { input ->
                FileOutputStream(temporaryCopy, false).use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            // Both the source and the copy are rehashed over the point's offset against the stored
            // prefix hash.
            if (!identityGate.isCurrent(request.identity) ||
                source.length() != point.offsetBytes ||
                sha256(source, point.offsetBytes) != metadata.prefixSha256 ||
                sha256(temporaryCopy, point.offsetBytes) != metadata.prefixSha256
            ) {
                return null
            }
            // Atomically replaces any existing part file; the final file itself is never modified.
            Files.move(
                temporaryCopy.toPath(),
                paths.partFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            // The attempt may have been superseded while the part file was replaced.
            if (!identityGate.isCurrent(request.identity)) return null
            // Metadata on disk stays committed until beginResumable writes the session's initial
            // metadata with committedFinal false.
            point.copy(
                committedFinal = false,
                acceptedLoss = null,
            )
        } catch (e: Exception) {
            null
        } finally {
            // The temporary copy never outlives this call.
            if (temporaryCopy.isFile) temporaryCopy.delete()
        }
    }

    /**
     * Opens a session that continues from resumePoint, or from an empty part file when it is null,
     * after checking that the bytes on disk match the point and writing initial metadata.
     */
    suspend fun beginResumable(
        request: RecordingSinkRequest,
        authoritativeSizeBytes: Long,
        resumePoint: RecordingResumePoint?,
        checkpointIntervalBytes: Long,
        trustTcpAfterCheckpoint: Boolean,
        receiveAgainFromCommittedFinal: Boolean
    ): Session? {
        // Negative declared sizes and non-positive checkpoint intervals are refused.
        if (!identityGate.isCurrent(request.identity) || authoritativeSizeBytes < 0L || checkpointIntervalBytes <= 0L) {
            return null
        }
        val paths = resumablePaths(request)
        if (!paths.parent.exists() && !paths.parent.mkdirs()) return null
        // Only a committed point with receiveAgainFromCommittedFinal is copied back into the part
        // file; otherwise the point is used as given.
        val activePoint = if (receiveAgainFromCommittedFinal && resumePoint != null && resumePoint.committedFinal) {
            copyCommittedPrefixForCurrentReceive(request, resumePoint) ?: return null
        } else {
            resumePoint
        }
        val candidateAlreadyFinal = activePoint?.committedFinal == true
        val requiresFinalSourceVerification = activePoint?.requiresFinalSourceVerification == true
        // A committed point continues on the resolved source, which may be the received copy
        // instead of the final mp3.
        val promotedFile = if (candidateAlreadyFinal) {
            val metadata = runCatching { ResumeMetadata.read(paths.metadata) }.getOrNull() ?: return null
            if (!metadata.matches(request)) return null
            resolveCommittedSource(paths, metadata) ?: return null
        } else {
            paths.finalFile
        }
        // A committed final continues on its resolved source instead of the part file.
        val candidate = if (candidateAlreadyFinal) promotedFile else paths.partFile
        // A null point starts at zero with nothing trusted.
        val initialBytes = activePoint?.offsetBytes ?: 0L
        val lastVerified = activePoint?.trustedOffsetBytes ?: 0L
        // A committed final may not be reopened under a different declared size.
        if (activePoint != null && activePoint.committedFinal &&
            activePoint.authoritativeSizeBytes != authoritativeSizeBytes
        ) return null
        // The trusted prefix can never extend past the bytes already received.
        if (lastVerified < 0L || lastVerified > initialBytes) return null
        // A fresh receive starts from an empty part file.
        if (activePoint == null && runCatching { FileOutputStream(candidate, false).use { } }.isFailure) return null
        // The candidate must already hold exactly the resume offset, so bytes added or lost since
        // inspection refuse the session.
        if (!candidate.isFile || candidate.length() != initialBytes) return null
        // The running digest is seeded with the existing prefix, so checkpoints keep hashing from
        // the file start.
        val digest = MessageDigest.getInstance("SHA-256")
        if (initialBytes > 0L) updateDigest(digest, candidate, initialBytes)
        val acceptedLoss = activePoint?.acceptedLoss
        if (acceptedLoss != null) {
            // Accepted loss only applies to a committed final whose received bytes still hash to the recorded value.
            if (!candidateAlreadyFinal || !acceptedLoss.valid || acceptedLoss.declaredBytes != authoritativeSizeBytes ||
                acceptedLoss.receivedBytes != initialBytes
            ) return null
            // The loss hash is compared against the prefix actually read from disk.
            if (acceptedLoss.sha256 != digest.snapshotHex()) return null
        }
        val initialMetadata = ResumeMetadata.from(
            request, initialBytes, lastVerified, authoritativeSizeBytes, digest.snapshotHex(),
            candidateAlreadyFinal, acceptedLoss, trustTcpAfterCheckpoint
        )
        // While final-source verification is pending, the stored metadata omits the accepted loss
        // even though the session keeps it.
        val storedMetadata = if (requiresFinalSourceVerification) {
            initialMetadata.copy(acceptedLoss = null)
        } else {
            initialMetadata
        }
        if (!storedMetadata.write(paths.metadata)) return null
        // TCP trust is only enabled when nothing is unverified, i.e. offset equals trusted offset,
        // while receivedViaWifi takes the caller's flag unchanged.
        return Session(
            request, candidate, promotedFile, paths.metadata, authoritativeSizeBytes, digest,
            candidateAlreadyFinal, requiresFinalSourceVerification,
            initialBytes, lastVerified, checkpointIntervalBytes, trustTcpAfterCheckpoint && initialBytes == lastVerified,
            acceptedLoss, trustTcpAfterCheckpoint
        )
    }

    private fun recordingDirectory(request: RecordingSinkRequest): File {
        // Only letters and digits are kept and lower-cased, e.g. "AA:BB:CC" becomes "aabbcc".
        val mac = request.identity.deviceMac.filter { it.isLetterOrDigit() }.lowercase(Locale.ROOT)
        val deviceType = request.identity.deviceType.name.lowercase(Locale.ROOT)
        // Layout is account-<epoch>/<device type>/<address>/<segment of device dir>, e.g.
        // account-3/mr20/aabbcc/<segment>.
        return File(rootDir, "account-${request.identity.accountEpoch}/$deviceType/$mac/${stableSegment(request.deviceDir)}")
    }

    /**
     * Resume part and metadata names include the task segment, but the final mp3 uses only the
     * recording segment, so different tasks target the same final file.
     */
    private fun resumablePaths(request: RecordingSinkRequest): ResumablePaths {
        val parent = recordingDirectory(request)
        val recordingSegment = stableSegment(request.recordingId)
        val taskSegment = stableSegment(request.identity.taskId)
        return ResumablePaths(
            parent,
            File(parent, "$recordingSegment.$taskSegment.resume.part"),
            File(parent, "$recordingSegment.mp3"),
            File(parent, "$recordingSegment.$taskSegment.resume.properties")
        )
    }

    /**
     * Cuts the part file back to the trusted offset and records that offset; durableBeforeTruncate
     * decides whether metadata is written before or after the cut.
     */
    private fun rollbackUnverifiedPrefix(
        request: RecordingSinkRequest,
        point: RecordingResumePoint,
        durableBeforeTruncate: Boolean = false
    ): RecordingBleResumePreparation {
        val paths = resumablePaths(request)
        // The part file must still be exactly the point's length, so a concurrent change rejects
        // instead of cutting the wrong bytes.
        if (!paths.partFile.isFile || paths.partFile.length() != point.offsetBytes) {
            return RecordingBleResumePreparation.Rejected("resume candidate bytes missing")
        }
        val rolledBack = point.copy(offsetBytes = point.trustedOffsetBytes, trustedOffsetBytes = point.trustedOffsetBytes)

        // Built on demand, so the hash is computed at write time; before or after truncation it
        // covers the same trusted bytes.
        fun metadata(): ResumeMetadata = ResumeMetadata.from(
            request, rolledBack.offsetBytes, rolledBack.trustedOffsetBytes, rolledBack.authoritativeSizeBytes,
            sha256(paths.partFile, rolledBack.offsetBytes), false,
            receivedViaWifi = point.receivedViaWifi
        )

        // The rolled-back metadata is stored either before or after the cut, as the caller requests.
        if (durableBeforeTruncate && !metadata().write(paths.metadata)) {
            return RecordingBleResumePreparation.Rejected("resume candidate rollback metadata failed")
        }
        if (!truncateAndSync(paths.partFile, point.trustedOffsetBytes)) {
            return RecordingBleResumePreparation.Rejected("resume candidate rollback failed")
        }
        if (!durableBeforeTruncate && !metadata().write(paths.metadata)) {
            return RecordingBleResumePreparation.Rejected("resume candidate rollback metadata failed")
        }
        return RecordingBleResumePreparation.Direct(rolledBack)
    }

    /**
     * Returns null for a negative offset, a zero or oversized length, or a file too short to fill
     * the buffer, since readFully throws at end of file.
     */
    private fun readRange(file: File, offset: Long, length: Long): ByteArray? = runCatching {
        require(offset >= 0L && length > 0L && length <= Int.MAX_VALUE)
        ByteArray(length.toInt()).also { buffer ->
            RandomAccessFile(file, "r").use { random -> random.seek(offset); random.readFully(buffer) }
        }
    }.getOrNull()

    /**
     * Makes a filesystem-safe name: lower-cased, characters outside a-z, 0-9, '.', '_' and '-'
     * replaced by '_', underscores trimmed from both ends, cut to 40 characters, "item" when
     * blank, then '-' and twelve hex digits from the first six bytes of the SHA-256 of the raw
     * string.
     */
    private fun stableSegment(raw: String): String {
        val base = raw.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9._-]"), "_")
            .trim('_')
            .take(40)
            .ifBlank { "item" }
        // The suffix comes from the raw text, so names differing only in case or punctuation, like
        // "A 1" and "a_1", still get different segments.
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        val suffix = digest.take(6).joinToString("") { "%02x".format(it) }
        return "$base-$suffix"
    }

    /**
     * Compares whole-file digests, not just a prefix.
     */
    private fun sameSha256(first: File, second: File): Boolean =
        sha256(first).contentEquals(sha256(second))

    private fun sha256(file: File): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }

    /**
     * Hex digest of the first limit bytes; throws when the file is shorter, and limit 0 hashes no
     * bytes.
     */
    private fun sha256(file: File, limit: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
        updateDigest(digest, file, limit)
        return digest.digest().toHex()
    }

    private fun sha256Hex(file: File): String =
        sha256(file).toHex()

    /**
     * Reads at most sizeBytes even when the file is longer, and throws IllegalStateException when
     * the stream ends early.
     */
    private fun updateDigest(digest: MessageDigest, file: File, sizeBytes: Long) {
        var remaining = sizeBytes
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (remaining > 0) {
                // The read size is capped by the remaining count, so the digest never includes
                // bytes past sizeBytes.
                val read = input.read(buffer, 0, minOf(DEFAULT_BUFFER_SIZE.toLong(), remaining).toInt())
                if (read <= 0) error("file shorter than resume metadata")
                digest.update(buffer, 0, read)
                remaining -= read
            }
        }
    }

    // Hashes a clone so the running digest can keep accepting bytes.
    private fun MessageDigest.snapshotHex(): String =
        runCatching { (clone() as MessageDigest).digest().toHex() }
            .getOrElse { throw IllegalStateException("SHA-256 provider is not cloneable") }

    /**
     * Masking with 0xff prints each byte as two unsigned lower-case hex digits.
     */
    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private data class ResumablePaths(
        val parent: File,
        val partFile: File,
        val finalFile: File,
        val metadata: File,
    )

    /**
     * Same directory, e.g. "x-1a.mp3" with hash h becomes "x-1a.received-h.mp3".
     */
    private fun receivedFinal(base: File, sha256: String): File =
        File(base.parentFile, "${base.nameWithoutExtension}.received-$sha256.mp3")

    // The final file is tried first; the received copy only counts when the accepted loss is an end-marker completion.
    private fun resolveCommittedSource(paths: ResumablePaths, metadata: ResumeMetadata): File? {
        val candidates = mutableListOf<File>()
        candidates += paths.finalFile
        metadata.acceptedLoss
            ?.takeIf { it.valid && it.isEndMarkerCompletion }
            ?.let { candidates += receivedFinal(paths.finalFile, metadata.prefixSha256) }
        /**
         * The first candidate that is a regular non-link file with the stored length and prefix
         * hash wins; none matching gives null.
         */
        return candidates.firstOrNull { file ->
            !Files.isSymbolicLink(file.toPath()) &&
                file.isFile &&
                file.length() == metadata.offsetBytes &&
                sha256(file, metadata.offsetBytes) == metadata.prefixSha256
        }
    }

    /**
     * All truncation passes through the injected truncateBytes function.
     */
    private fun truncateAndSync(file: File, length: Long): Boolean =
        truncateBytes(file, length)

    /**
     * Opening in "rw" mode creates the file if missing; any failure to open or sync returns false.
     */
    private fun syncFile(file: File): Boolean {
        return runCatching {
            RandomAccessFile(file, "rw").use { raf ->
                raf.fd.sync()
            }
        }.isSuccess
    }

    /**
     * Persisted resume state; offsetBytes is the durable length, trustedOffsetBytes the verified
     * part of it, and prefixSha256 the hex hash of the first offsetBytes bytes.
     */
    private data class ResumeMetadata(
        val accountEpoch: Long,
        val deviceType: String,
        val deviceMac: String,
        val taskId: String,
        val deviceDir: String,
        val sourceFileName: String,
        val offsetBytes: Long,
        val trustedOffsetBytes: Long,
        val authoritativeSizeBytes: Long,
        val prefixSha256: String,
        val committedFinal: Boolean,
        val mr20TailBoundaryVersion: Int? = null,
        val acceptedLoss: Mr20PlayableLossAcceptance? = null,
        val receivedViaWifi: Boolean? = null
    ) {
        /**
         * Only the device address compares case-insensitively; offsets and hashes are not part of
         * the match.
         */
        fun matches(request: RecordingSinkRequest): Boolean =
            accountEpoch == request.identity.accountEpoch &&
                deviceType == request.identity.deviceType.name &&
                deviceMac.equals(request.identity.deviceMac, ignoreCase = true) &&
                taskId == request.identity.taskId &&
                deviceDir == request.deviceDir &&
                sourceFileName == request.sourceFileName

        /**
         * Writes to a sibling ".tmp", syncs it, then moves it over the target, so readers see
         * either the old or the new properties; any exception gives false.
         */
        fun write(file: File): Boolean = runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            FileOutputStream(tmp, false).use {
                toProperties().store(it, null)
                it.fd.sync()
            }
            // Fall back to a plain replace when the filesystem rejects an atomic move.
            runCatching {
                Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            }.getOrElse {
                // The plain move still replaces the target in one rename, but without the
                // atomic-move guarantee.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }.isSuccess

        /**
         * Optional fields are omitted when null, and the accepted loss is stored as Gson JSON.
         */
        private fun toProperties(): Properties = Properties().apply {
            setProperty("schema", "2")
            setProperty("accountEpoch", accountEpoch.toString())
            setProperty("deviceType", deviceType)
            setProperty("deviceMac", deviceMac)
            setProperty("taskId", taskId)
            setProperty("deviceDir", deviceDir)
            setProperty("sourceFileName", sourceFileName)
            setProperty("offsetBytes", offsetBytes.toString())
            setProperty("trustedOffsetBytes", trustedOffsetBytes.toString())
            setProperty("authoritativeSizeBytes", authoritativeSizeBytes.toString())
            setProperty("prefixSha256", prefixSha256)
            setProperty("committedFinal", committedFinal.toString())
            mr20TailBoundaryVersion?.let {
                setProperty("mr20TailBoundaryVersion", it.toString())
            }
            acceptedLoss?.let {
                setProperty("acceptedLoss", Gson().toJson(it))
            }
            receivedViaWifi?.let {
                setProperty("receivedViaWifi", it.toString())
            }
        }

        companion object {
            /**
             * Every MR20 request gets tail boundary version 1, so metadata written through here
             * never takes the legacy tail path in inspectResume.
             */
            fun from(
                request: RecordingSinkRequest,
                offsetBytes: Long,
                trustedOffsetBytes: Long,
                authoritativeSizeBytes: Long,
                prefixSha256: String,
                committedFinal: Boolean,
                acceptedLoss: Mr20PlayableLossAcceptance? = null,
                receivedViaWifi: Boolean? = null,
            ): ResumeMetadata =
                ResumeMetadata(
                    accountEpoch = request.identity.accountEpoch,
                    deviceType = request.identity.deviceType.name,
                    deviceMac = request.identity.deviceMac,
                    taskId = request.identity.taskId,
                    deviceDir = request.deviceDir,
                    sourceFileName = request.sourceFileName,
                    offsetBytes = offsetBytes,
                    trustedOffsetBytes = trustedOffsetBytes,
                    authoritativeSizeBytes = authoritativeSizeBytes,
                    prefixSha256 = prefixSha256,
                    committedFinal = committedFinal,
                    mr20TailBoundaryVersion = if (
                        request.identity.deviceType == DeviceType.MR20
                    ) {
                        1
                    } else {
                        null
                    },
                    acceptedLoss = acceptedLoss,
                    receivedViaWifi = receivedViaWifi
                )

            /**
             * Throws on missing keys, malformed numbers, non-strict booleans, a schema other than
             * 1 or 2, or an unknown boundary version; callers wrap it in runCatching.
             */
            @Throws(IOException::class)
            fun read(file: File): ResumeMetadata {
                val properties = BufferedInputStream(FileInputStream(file)).use {
                    Properties().apply { load(it) }
                }
                val schema = properties.getProperty("schema")?.toIntOrNull()
                check(schema == 1 || schema == 2)
                val offset = properties.requiredLong("offsetBytes")
                // toBooleanStrict accepts only "true" and "false" exactly.
                val committed = properties.required("committedFinal").toBooleanStrict()
                // The boundary version is read only for MR20 metadata and ignored for other device
                // types.
                val mr20TailBoundaryVersion =
                    if (properties.required("deviceType") == "MR20") {
                        properties.getProperty("mr20TailBoundaryVersion")
                            ?.toInt()
                    } else {
                        null
                    }
                check(mr20TailBoundaryVersion == null || mr20TailBoundaryVersion == 1)
                return ResumeMetadata(
                    accountEpoch = properties.requiredLong("accountEpoch"),
                    deviceType = properties.required("deviceType"),
                    deviceMac = properties.required("deviceMac"),
                    taskId = properties.required("taskId"),
                    deviceDir = properties.required("deviceDir"),
                    sourceFileName = properties.required("sourceFileName"),
                    offsetBytes = offset,
                    // Schema 1 has no trusted offset; only a committed file is trusted up to its offset.
                    trustedOffsetBytes = if (schema == 1) {
                        if (committed) offset else 0L
                    } else {
                        properties.requiredLong("trustedOffsetBytes")
                    },
                    authoritativeSizeBytes = properties.requiredLong("authoritativeSizeBytes"),
                    prefixSha256 = properties.required("prefixSha256"),
                    committedFinal = committed,
                    mr20TailBoundaryVersion = mr20TailBoundaryVersion,
                    acceptedLoss = properties.getProperty("acceptedLoss")
                        ?.let { Gson().fromJson(it, Mr20PlayableLossAcceptance::class.java) },
                    receivedViaWifi = properties.getProperty("receivedViaWifi")?.toBooleanStrictOrNull()
                )
            }

            private fun Properties.required(key: String): String =
                getProperty(key) ?: error("missing $key")

            /**
             * Throws for a missing key or a value that is not a valid Long.
             */
            private fun Properties.requiredLong(key: String): Long = required(key).toLong()
        }
    }

    /**
     * partFile receives the appended bytes and finalFile is the promotion target, which commit may
     * redirect; for a committed resumed final both refer to the same file, and durableOffsetBytes
     * tracks the last checkpointed length.
     */
    inner class Session internal constructor(
        private val request: RecordingSinkRequest,
        val partFile: File,
        var finalFile: File,
        private val resumeMetadataFile: File? = null,
        private var authoritativeSizeBytes: Long? = null,
        private val prefixDigest: MessageDigest? = null,
        private var committedFinal: Boolean = false,
        private var pendingFinalSourceVerification: Boolean = false,
        private var durableOffsetBytes: Long = 0L,
        private var trustedOffsetBytes: Long = 0L,
        private val checkpointIntervalBytes: Long = CHECKPOINT_INTERVAL_BYTES,
        private var trustTcpAfterCheckpoint: Boolean = false,
        private var acceptedLossForMetadata: Mr20PlayableLossAcceptance? = null,
        private var receivedViaWifi: Boolean = trustTcpAfterCheckpoint,
    ) {
        /**
         * Returns false for a stale identity, a committed session or a failed write; an empty
         * array succeeds without touching the file.
         */
        suspend fun append(bytes: ByteArray): Boolean {
            if (!identityGate.isCurrent(request.identity)) return false
            if (bytes.isEmpty()) return true
            if (committedFinal || !appendBytes(partFile, bytes)) return false
            // The digest is updated only after a successful append, so it matches the bytes on
            // disk.
            prefixDigest?.update(bytes)
            // E.g. with interval 4096 and durable offset 8192, growing the part to 12300 bytes
            // triggers a checkpoint, whose result becomes the append result.
            return if (resumeMetadataFile != null &&
                partFile.length() - durableOffsetBytes >= checkpointIntervalBytes
            ) {
                checkpointForRecovery()
            } else {
                true
            }
        }

        // Both deletions are attempted even if the first one fails.
        fun discardUncommitted(): Boolean =
            !committedFinal && partFile != finalFile &&
                ((!partFile.exists() || partFile.delete()) and
                    (resumeMetadataFile == null || !resumeMetadataFile.exists() || resumeMetadataFile.delete()))

        /**
         * Syncs the part file and stores its current length and hash; session state advances only
         * after the metadata write succeeds.
         */
        fun checkpointForRecovery(): Boolean {
            // A session without metadata, as opened by begin, has nothing to checkpoint.
            val metadata = resumeMetadataFile ?: return true
            val authoritative = authoritativeSizeBytes ?: return false
            val digest = prefixDigest ?: return false
            if (committedFinal) return true
            val offset = partFile.length()
            // A part file shorter than the last checkpoint means bytes vanished, so no checkpoint
            // is written.
            if (offset < durableOffsetBytes) return false
            if (!syncFile(partFile)) return false
            // Under TCP trust the whole synced length becomes trusted; otherwise the previous
            // trusted offset is kept.
            val trusted = if (trustTcpAfterCheckpoint) offset else trustedOffsetBytes
            if (!ResumeMetadata.from(
                    request, offset, trusted, authoritative, digest.snapshotHex(), false,
                    acceptedLossForMetadata, receivedViaWifi,
                ).write(metadata)
            ) {
                return false
            }
            durableOffsetBytes = offset
            trustedOffsetBytes = trusted
            return true
        }

        /**
         * After this call every checkpoint trusts all bytes, and the immediate checkpoint makes
         * bytes received so far trusted as well.
         */
        internal suspend fun enableVerifiedTcpCheckpointing(): Boolean {
            if (!identityGate.isCurrent(request.identity)) return false
            trustTcpAfterCheckpoint = true
            receivedViaWifi = true
            return checkpointForRecovery()
        }

        /**
         * Clears a pending legacy-final check by confirming that the committed file still matches
         * its stored metadata and then storing the tail boundary version, which stops
         * inspectResume from flagging it again.
         */
        internal suspend fun confirmFinalSourceVerification(): Boolean {
            if (!pendingFinalSourceVerification) return true
            // Applies only to a session opened on a committed final, where part and final file are
            // the same.
            if (!identityCurrent() || !committedFinal || partFile != finalFile) return false
            val metadataFile = resumeMetadataFile ?: return false
            val metadata = runCatching { ResumeMetadata.read(metadataFile) }.getOrNull() ?: return false
            if (!metadata.matches(request) ||
                !metadata.committedFinal ||
                metadata.offsetBytes != partFile.length() ||
                metadata.authoritativeSizeBytes != authoritativeSizeBytes ||
                metadata.trustedOffsetBytes != trustedOffsetBytes ||
                sha256(partFile, metadata.offsetBytes) != metadata.prefixSha256
            ) {
                return false
            }
            // Re-check the task identity right before the verified revision is persisted.
            if (!identityCurrent()) return false
            // The pending flag is cleared only after the write succeeds, so commit keeps refusing
            // until then.
            return metadata.copy(mr20TailBoundaryVersion = MR20_TAIL_BOUNDARY_VERSION).write(metadataFile).also { written ->
                if (written) pendingFinalSourceVerification = false
            }
        }

        /**
         * Marks a verified candidate as trusted: the expected length must equal both the last
         * checkpoint and the current file length, so callers checkpoint before promoting.
         */
        suspend fun promoteBleCandidate(expectedCandidateBytes: Long): Boolean {
            val metadataFile = resumeMetadataFile ?: return false
            val authoritative = authoritativeSizeBytes ?: return false
            val digest = prefixDigest ?: return false
            if (!identityCurrent() || committedFinal) return false
            if (expectedCandidateBytes != durableOffsetBytes ||
                partFile.length() != expectedCandidateBytes
            ) {
                return false
            }
            val previous = runCatching { ResumeMetadata.read(metadataFile) }.getOrNull() ?: return false
            // Stored metadata must still show the same offset and trusted offset as this session
            // and be uncommitted.
            if (!previous.matches(request) ||
                previous.offsetBytes != expectedCandidateBytes ||
                previous.trustedOffsetBytes != trustedOffsetBytes ||
                previous.committedFinal
            ) {
                return false
            }
            // Rewrites metadata with trusted offset equal to offset and no accepted loss.
            return ResumeMetadata.from(
                request, expectedCandidateBytes, expectedCandidateBytes,
                authoritative, digest.snapshotHex(), false, null, receivedViaWifi,
            ).write(metadataFile).also { updated ->
                if (updated) {
                    trustedOffsetBytes = expectedCandidateBytes
                }
            }
        }

        /**
         * Cuts the part file to the trusted offset and records a checkpoint there, returning the
         * new point or null.
         */
        suspend fun rollbackBleCandidateToTrusted(): RecordingResumePoint? {
            val metadataFile = resumeMetadataFile ?: return null
            val authoritative = authoritativeSizeBytes ?: return null
            if (!identityCurrent() || committedFinal ||
                trustedOffsetBytes > partFile.length() ||
                !truncateAndSync(partFile, trustedOffsetBytes)
            ) {
                return null
            }
            val digest = sha256(partFile, trustedOffsetBytes)
            // The running digest is rebuilt from the shortened file so later appends and
            // checkpoints hash from the trusted prefix.
            prefixDigest?.apply { reset(); updateDigest(this, partFile, trustedOffsetBytes) }
            val metadata = ResumeMetadata.from(
                request, trustedOffsetBytes, trustedOffsetBytes, authoritative, digest,
                false, null, receivedViaWifi,
            )
            return metadata.write(metadataFile).takeIf { it }?.let {
                durableOffsetBytes = trustedOffsetBytes
                RecordingResumePoint(
                    trustedOffsetBytes, authoritative, trustedOffsetBytes, false,
                    receivedViaWifi = receivedViaWifi,
                )
            }
        }

        /**
         * Resets the part file to zero bytes: metadata recording zero is written first, then the
         * file is truncated, and both must succeed.
         */
        suspend fun retireShortReadPrefix(): RecordingResumePoint? {
            val metadataFile = resumeMetadataFile ?: return null
            val authoritative = authoritativeSizeBytes ?: return null
            if (!identityCurrent() || committedFinal) return null
            val emptyDigest = sha256(partFile, 0L)
            return if (ResumeMetadata.from(
                    request, 0, 0, authoritative, emptyDigest, false,
                ).write(metadataFile) && truncateAndSync(partFile, 0L)
            ) {
                durableOffsetBytes = 0L
                trustedOffsetBytes = 0L
                RecordingResumePoint(0L, authoritative, 0L, false)
            } else {
                null
            }
        }


        /**
         * Checks sizes and any accepted-loss proof, checkpoints, promotes the part file to the
         * final name unless an identical final exists, writes committed metadata and records the
         * ledger event, undoing the promotion when a later step fails.
         */
        suspend fun commit(
            authoritativeSizeBytes: Long,
            acceptedLoss: Mr20PlayableLossAcceptance? = null,
        ): RecordingCommitResult {
            if (!identityCurrent()) {
                return RecordingCommitResult.Rejected("stale import identity")
            }
            if (pendingFinalSourceVerification) {
                return RecordingCommitResult.Rejected("legacy final source verification pending")
            }
            // E.g. declared 10000 with a loss of 9200 received bytes requires a 9200-byte part
            // file.
            val expectedLocalSize = acceptedLoss?.receivedBytes ?: authoritativeSizeBytes
            // The loss proof is checked against the hash of the whole part file.
            if (acceptedLoss != null &&
                (!acceptedLoss.valid ||
                    (request.identity.deviceType != DeviceType.MR20 && !acceptedLoss.isEndMarkerCompletion) ||
                    acceptedLoss.declaredBytes != authoritativeSizeBytes ||
                    partFile.sha256Hex() != acceptedLoss.sha256)
            ) {
                return RecordingCommitResult.Rejected("accepted loss proof mismatch")
            }
            // Stored before the remaining checks so the checkpoint below carries the loss.
            acceptedLossForMetadata = acceptedLoss
            // A zero or negative size is accepted only for an end-marker completion.
            if ((authoritativeSizeBytes <= 0L && acceptedLoss?.isEndMarkerCompletion != true) ||
                partFile.length() != expectedLocalSize
            ) {
                return RecordingCommitResult.Failed("size mismatch actual=${partFile.length()} authoritative=$authoritativeSizeBytes")
            }
            // A size recorded at begin or by observeDeclaration must agree with the size given to
            // commit.
            this.authoritativeSizeBytes?.let { previous ->
                if (previous != authoritativeSizeBytes) {
                    return RecordingCommitResult.Failed("resume authoritative size changed")
                }
            }
            // The part file is synced and its metadata brought to the current length before any
            // rename.
            if (!checkpointForRecovery()) {
                return RecordingCommitResult.Failed("resume checkpoint failed before commit")
            }
            if (Files.isSymbolicLink(finalFile.toPath()) ||
                finalFile.exists() && !finalFile.isFile
            ) {
                return RecordingCommitResult.Failed("unsafe committed recording target")
            }
            // A different recording already holds the final name: commit under a hash-derived name instead.
            if (acceptedLoss?.isEndMarkerCompletion == true &&
                partFile != finalFile &&
                finalFile.exists() &&
                (finalFile.length() != expectedLocalSize || !sameSha256(partFile, finalFile))
            ) {
                // From here on the redirected name is the target and the ledger path, and
                // resolveCommittedSource finds it only through an end-marker accepted loss.
                finalFile = receivedFinal(finalFile, acceptedLoss.sha256)
            }
            // Checked again because the redirect may point at a different path.
            if (Files.isSymbolicLink(finalFile.toPath()) ||
                finalFile.exists() && !finalFile.isFile
            ) {
                return RecordingCommitResult.Failed("unsafe committed recording target")
            }
            // An identical existing final is reused without renaming, and the part file is deleted
            // after the ledger accepts the event.
            val finalExisted = finalFile.exists()
            if (finalExisted) {
                if (finalFile.length() != expectedLocalSize) {
                    return RecordingCommitResult.Failed("conflicting committed recording")
                }
                // A resumed committed final has part and final as one file, so no hash comparison
                // is needed.
                if (partFile != finalFile && !sameSha256(partFile, finalFile)) {
                    return RecordingCommitResult.Failed("conflicting committed recording hash")
                }
            }
            if (!identityCurrent()) {
                return RecordingCommitResult.Rejected("stale import identity before promote")
            }
            if (!finalExisted) {
                if (!promotePart(partFile, finalFile)) {
                    return RecordingCommitResult.Failed("atomic rename failed")
                }
            }
            // The committed metadata records offset and trusted offset equal to the local size,
            // with the hash of the whole final file.
            if (resumeMetadataFile != null) {
                val committedMetadata = ResumeMetadata.from(
                    request,
                    expectedLocalSize,
                    expectedLocalSize,
                    authoritativeSizeBytes,
                    sha256Hex(finalFile),
                    true,
                    acceptedLoss,
                    receivedViaWifi,
                )
                if (!committedMetadata.write(resumeMetadataFile)) {
                    // Only a rename made by this call is undone.
                    if (!finalExisted) {
                        rollbackPromotedFinal()
                    }
                    return RecordingCommitResult.Failed("committed resume metadata write failed")
                }
                committedFinal = true
                durableOffsetBytes = expectedLocalSize
            }
            // Losing the identity after promotion undoes the rename and restores uncommitted
            // metadata so a later attempt can resume.
            if (!identityCurrent()) {
                val finalRolledBack = finalExisted || rollbackPromotedFinal()
                if (!finalExisted) {
                    restorePartialMetadata(authoritativeSizeBytes, acceptedLoss)
                }
                return RecordingCommitResult.Rejected("stale import identity before ledger; finalRollback=$finalRolledBack")
            }
            // The ledger stores the canonical path of the final file, which may be the redirected
            // received copy.
            val recording = ImportedRecording(
                sourceDevice = DeviceRef(request.identity.deviceMac, request.identity.deviceType),
                deviceDir = request.deviceDir,
                sourceFileName = request.sourceFileName,
                recordingId = request.recordingId,
                recordedAtMs = request.recordedAtMs,
                durationSec = request.durationSec,
                authoritativeSizeBytes = authoritativeSizeBytes,
                localPath = finalFile.canonicalPath,
                mimeType = request.mimeType,
                acceptedLoss = acceptedLoss,
            )
            // Any ledger exception undoes the promotion and restores partial metadata before
            // failing.
            return try {
                ledger.record(ImportedRecordingEvent(request.identity, recording))
                if (finalExisted && partFile != finalFile) {
                    runCatching { partFile.delete() }
                }
                RecordingCommitResult.Success(ImportedRecordingEvent(request.identity, recording))
            } catch (error: Exception) {
                val finalRolledBack = finalExisted || rollbackPromotedFinal()
                if (!finalExisted) {
                    restorePartialMetadata(authoritativeSizeBytes, acceptedLoss)
                }
                RecordingCommitResult.Failed("ledger write failed: ${error.message}; finalRollback=$finalRolledBack")
            }
        }

        private suspend fun identityCurrent(): Boolean = identityGate.isCurrent(request.identity)

        /**
         * Only moves the final back when the part file is gone and the final exists, so an
         * existing final that was reused is never moved.
         */
        private fun rollbackPromotedFinal(): Boolean {
            return !partFile.exists() &&
                finalFile.exists() &&
                rollbackFinal(finalFile, partFile)
        }

        /**
         * Writes uncommitted metadata for a part file that was moved back; without a metadata file
         * or a part file it does nothing, and the write result is ignored.
         */
        private fun restorePartialMetadata(
            authoritativeSizeBytes: Long,
            acceptedLoss: Mr20PlayableLossAcceptance? = null,
        ) {
            val metadataFile = resumeMetadataFile ?: return
            if (!partFile.isFile) return
            committedFinal = false
            // E.g. declared 10000 without loss stores offset and trusted offset 10000; with a loss
            // of 9200 received bytes it stores offset 9200 and trusted 0.
            ResumeMetadata.from(
                request,
                acceptedLoss?.receivedBytes ?: authoritativeSizeBytes,
                acceptedLoss?.let { 0L } ?: authoritativeSizeBytes,
                authoritativeSizeBytes,
                sha256Hex(partFile),
                false,
                acceptedLoss,
                receivedViaWifi,
            ).write(metadataFile)
        }

        // Truncates the part file at requestOffset and writes the overlap bytes there.
        suspend fun observeDeclaration(declared: Long): Boolean {
            // Records a newly declared total size and checkpoints at once so the metadata carries
            // it; negative sizes, committed sessions and stale identities are refused.
            if (!identityCurrent() || committedFinal || declared < 0L) return false
            authoritativeSizeBytes = declared
            return checkpointForRecovery()
        }

        /**
         * Cuts the part file at requestOffset and writes currentOverlap there, e.g. a 40000-byte
         * part, offset 30000 and 5000 overlap bytes leave 35000 bytes.
         */
        suspend fun finishIncompleteOverlap(requestOffset: Long, currentOverlap: ByteArray): Boolean {
            if (!identityCurrent() || committedFinal || partFile == finalFile ||
                requestOffset < 0L || requestOffset > partFile.length()) return false
            return try {
                RandomAccessFile(partFile, "rw").use { file ->
                    file.setLength(requestOffset); file.seek(requestOffset); file.write(currentOverlap); file.fd.sync()
                }
                // The digest is rebuilt over the whole rewritten file because bytes before the end
                // changed.
                prefixDigest?.apply { reset(); updateDigest(this, partFile, partFile.length()) }
                // E.g. a durable offset of 36864 drops to the new length 35000 so the next
                // checkpoint does not see a shrunk file.
                durableOffsetBytes = minOf(durableOffsetBytes, partFile.length())
                // Bytes from requestOffset on were replaced, so trust cannot extend past it, e.g.
                // 32768 becomes 30000.
                trustedOffsetBytes = minOf(trustedOffsetBytes, requestOffset)
                checkpointForRecovery()
            } catch (e: Exception) { false }
        }
    }
}
