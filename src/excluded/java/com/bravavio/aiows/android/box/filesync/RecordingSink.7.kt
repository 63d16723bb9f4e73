package com.bravavio.aiows.android.box.filesync

import com.google.gson.Gson
import com.bravavio.aiows.android.box.device.DeviceType
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties

class RecordingSink(
    private val recordingRootDir: File
) {
    /**
     * Persisted resume state for one partial recording download, stored as a Java properties file.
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
         * A record resumes a request only when every identity field and the source path agree; the
         * MAC is compared case-insensitively, so "AA:BB" and "aa:bb" match.
         */
        fun matches(request: RecordingSinkRequest): Boolean =
            accountEpoch == request.identity.accountEpoch &&
                deviceType == request.identity.deviceType.name &&
                deviceMac.equals(request.identity.deviceMac, ignoreCase = true) &&
                taskId == request.identity.taskId &&
                deviceDir == request.deviceDir &&
                sourceFileName == request.sourceFileName

        /**
         * Returns false instead of throwing, so a failed metadata write leaves the previous record
         * in place wherever the final move did not run.
         */
        fun write(file: File): Boolean = runCatching {
            file.parentFile?.mkdirs()
            // The record is staged beside its target so the move stays on one filesystem.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            FileOutputStream(tmp, false).use {
                toProperties().store(it, null)
                // The temp file is synced before the move so the rename never exposes a record
                // whose bytes are not yet on disk.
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
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }.isSuccess

        private fun toProperties(): Properties = Properties().apply {
            // Always written as schema 2, so trustedOffsetBytes is read back directly rather than
            // derived from committedFinal.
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
            // Optional fields are omitted when null, and read() treats an absent key as null.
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
                        // MR20 records are always stamped with boundary version 1, which is the
                        // only value read() accepts back.
                        1
                    } else {
                        null
                    },
                    acceptedLoss = acceptedLoss,
                    receivedViaWifi = receivedViaWifi
                )

            @Throws(IOException::class)
            fun read(file: File): ResumeMetadata {
                val properties = BufferedInputStream(FileInputStream(file)).use {
                    Properties().apply { load(it) }
                }
                val schema = properties.getProperty("schema")?.toIntOrNull()
                // Only schema 1 and 2 files load; any other or missing schema value throws, so the
                // caller never resumes from a layout it cannot parse.
                check(schema == 1 || schema == 2)
                val offset = properties.requiredLong("offsetBytes")
                // toBooleanStrict throws on anything but "true" or "false", so a corrupted flag
                // fails the read instead of becoming false.
                val committed = properties.required("committedFinal").toBooleanStrict()
                val mr20TailBoundaryVersion =
                    if (properties.required("deviceType") == "MR20") {
                        properties.getProperty("mr20TailBoundaryVersion")
                            ?.toInt()
                    } else {
                        null
                    }
                // Any boundary version other than 1 throws, so a record written under a different
                // tail rule is refused instead of being resumed with the wrong boundary.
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
                        // Worked example: a schema 1 file with offsetBytes=4096 and
                        // committedFinal=true reads back with trustedOffsetBytes=4096; the same
                        // file uncommitted reads back with 0.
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

            /**
             * A missing key throws IllegalStateException, not IOException.
             */
            private fun Properties.required(key: String): String =
                getProperty(key) ?: error("missing $key")

            /**
             * A non-numeric value throws NumberFormatException.
             */
            private fun Properties.requiredLong(key: String): Long = required(key).toLong()
        }
    }

    /**
     * Per-transfer state; as an inner class it shares the sink's recording root.
     */
    inner class Session {
        private lateinit var request: RecordingSinkRequest
        private lateinit var partFile: File
        private lateinit var resumeMetadataFile: File
        private var authoritativeSizeBytes: Long? = null
        private lateinit var prefixDigest: MessageDigest
        private var committedFinal = false
        private var pendingFinalSourceVerification = false
        private var durableOffsetBytes = 0L
        private var trustedOffsetBytes = 0L
        private var checkpointIntervalBytes = 0L
        private var trustTcpAfterCheckpoint = false
        private var acceptedLossForMetadata: Mr20PlayableLossAcceptance? = null
        private var receivedViaWifi = false

        private var finalFile: File? = null
    }

}
