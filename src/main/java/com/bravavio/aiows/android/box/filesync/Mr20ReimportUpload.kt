/*
 * For each session segment in the "uploaded" state, the function pins exactly one device source,
 * local audio instance and approved reimport proof, then asks the server to prepare a reimport
 * upload. It then sends the file to OSS with a resumable uploader that gets credentials per ticket
 * and reports the finished upload. The local current() check runs after every network call or
 * suspension. Any mismatch throws, which stops the remaining segments.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.RecordingReimportStsRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.home.bean.FileSyncRequest
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewAudio
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewEntry
import com.bravavio.aiows.android.upload.OssOutcome
import com.bravavio.aiows.android.upload.OssResumableUploader
import kotlinx.coroutines.rx3.await
import retrofit2.HttpException
import java.io.File
import java.io.IOException

// Uploads only the original local instances in the exact connected proof set.
internal suspend fun uploadMr20ReimportParts(
    context: Context,
    review: LongRecordingReviewEntry,
    session: RecordingSessionRequest,
    uploadEpoch: AccountEpochToken,
    requireCurrent: () -> Unit,
    locked: HttpException?,
) {
    val api = ApiClient.apiService
    // The base URL is captured once, so a switch of API environment partway through makes
    // current() fail instead of mixing servers.
    val frozenEnvironment = ApiClient.BASE_URL
    fun current() {
        requireCurrent()
        check(ApiClient.BASE_URL == frozenEnvironment) { "Reimport upload environment changed" }
    }
    current()
    val instances = LongRecordingReviewAudio.parts(context, review, uploadEpoch)
    // A null scope from lockedUploadContext aborts before any segment is touched.
    val uploadContext = Mr20ExplicitReimports.lockedUploadContext(context, review.owner, session, locked)
        ?: throw IOException("Approved reimport upload scope unavailable")
    // Segments in any other state are ignored, and an empty session uploads nothing.
    session.segments.filter { it.state == "uploaded" }.forEach { uploaded ->
        current()
        // singleOrNull makes both a missing key and a duplicated key fail.
        val source = review.deviceSources.orEmpty().singleOrNull { it.deviceFileKey == uploaded.deviceFileKey }
            ?: throw IOException("Original reimport source unavailable")
        // The source path is canonicalised before comparing, so differently spelled paths to the
        // same file still match the instance.
        val instance = instances.singleOrNull { it.path == File(source.path).canonicalPath }
            ?: throw IOException("Original reimport audio unavailable")
        // check throws IllegalStateException if the audio no longer validates or its size differs
        // from the size the session records.
        check(
            LongRecordingReviewAudio.valid(context, review, uploadEpoch, instance) &&
                instance.size == uploaded.fileSize,
        )
        // Proofs are re-read for each segment. proofId and receiveRequestId only narrow the match
        // when the source sets them.
        val proof = Mr20ExplicitReimports.reviewProofs(context, review.owner, session).singleOrNull {
            it.target.deviceFileKey == uploaded.deviceFileKey &&
                it.localPath == instance.path &&
                it.copySizeBytes == uploaded.fileSize &&
                (source.proofId == null || source.proofId == it.id) &&
                (source.receiveRequestId == null ||
                    source.receiveRequestId == it.explicitReimportRequestId)
        } ?: throw IOException("Approved original audio proof changed")
        // For "a/dev1/x.mp3" this yields "dev1". A key without '/' is used whole.
        val deviceId = uploaded.deviceFileKey.substringAfter('/').substringBefore('/')
        val prepared = api.createReimportUpload(
            FileSyncRequest(
                fileName = uploaded.fileName,
                deviceFileKey = uploaded.deviceFileKey,
                deviceMac = session.deviceMac,
                dir = deviceId,
                recordingId = uploaded.fileName.removeSuffix(".mp3"),
                duration = uploaded.durationSec,
                fileSize = uploaded.fileSize,
                contentType = "audio/mpeg",
                recordingSource = 3,
                reimportContext = uploadContext,
            ),
            uploadEpoch,
        ).await()
        current()
        if (!prepared.success) throw IOException("Reimport upload was not prepared")
        val data = prepared.data
        val objectKey = data.object_key?.takeIf { it.isNotBlank() }
            ?: throw IOException("Reimport object unavailable")
        val ticket = data.uploadId?.takeIf { it.isNotBlank() }
            ?: throw IOException("Instance upload ticket unavailable")
        // The server must echo the same reimport context and content type, or the ticket is
        // rejected.
        if (data.reimportContext != uploadContext || data.contentType != "audio/mpeg") {
            throw IOException("Instance upload ticket changed")
        }
        // An already uploaded object skips both the OSS transfer and the receipt call for this
        // segment.
        if (data.already_uploaded) return@forEach
        // The credential lambda returns STS data only when the response succeeds and echoes this
        // ticket, object key, content type and context with all three secrets non-blank. Otherwise
        // it returns null.
        val uploader = OssResumableUploader.forReimportUpload(context) {
            current()
            val response = api.reimportStsToken(
                RecordingReimportStsRequest(ticket, uploadContext),
                uploadEpoch,
            ).execute()
            current()
            response.body()?.takeIf { response.isSuccessful && it.success }?.data?.takeIf {
                it.uploadId == ticket && it.objectKey == objectKey &&
                    it.contentType == "audio/mpeg" &&
                    it.reimportContext == uploadContext &&
                    !it.accessKeyId.isNullOrBlank() &&
                    !it.accessKeySecret.isNullOrBlank() && !it.securityToken.isNullOrBlank()
            }
        }
        // The same key is passed to cleanupCheckpoint once the receipt is confirmed.
        val key = OssResumableUploader.stableCheckpointKey("reimport", objectKey)
        // This stays null until onTaskStarted supplies the task, so onProgress cannot cancel
        // before then.
        var currentUploadJob: OSSAsyncTask<*>? = null
        val upload = uploader.upload(
            file = File(instance.path),
            objectKey = objectKey,
            checkpointKey = key,
            shouldAbort = {
                runCatching { current() }.isFailure ||
                    !AccountEpochGates.get(context).isTokenValid(uploadEpoch)
            },
            onProgress = {
                if (runCatching { current() }.isFailure) currentUploadJob?.cancel()
            },
            contentType = "audio/mpeg",
            onTaskStarted = {
                currentUploadJob = it
                if (runCatching { current() }.isFailure) it.cancel()
            },
        )
        current()
        // The audio is validated again, so a file that changed during transfer is not reported as
        // uploaded.
        if (upload != OssOutcome.Success || !LongRecordingReviewAudio.valid(context, review, uploadEpoch, instance)) {
            throw IOException("Reimport audio upload incomplete")
        }
        val receipt = api.markReimportUploaded(
            DeviceFileMarkUploadedRequest(
                deviceFileKey = uploaded.deviceFileKey,
                objectKey = objectKey,
                fileSize = uploaded.fileSize,
                uploadId = ticket,
                reimportContext = uploadContext,
            ),
            uploadEpoch,
        ).await()
        current()
        // Comparing receipt.data?.objectKey first ensures data is non-null before reimportContext
        // is read.
        if (!(receipt.success && receipt.data?.objectKey == objectKey &&
                receipt.data.reimportContext == uploadContext)
        ) {
            throw IOException("Reimport upload receipt unavailable")
        }
        // Every failure above throws before this line, so the checkpoint survives for a later
        // resume.
        uploader.cleanupCheckpoint(key)
    }
}
