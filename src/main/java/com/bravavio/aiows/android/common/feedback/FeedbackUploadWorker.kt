/*
 * Queues a user feedback report and uploads it to the backend in the background through
 * WorkManager. The static enqueue checks the inputs and the account, saves any screenshot in
 * FeedbackAttachmentStore, and copies the note, ids, owner token and diagnostics permit into
 * inputData before enqueueing unique work. doWork reads that copy back, checks the owner again,
 * sends the request on the IO dispatcher and sorts the HTTP response into ACCEPTED, RETRY or
 * REJECTED. The stored screenshot is kept only while a retry is pending for the same current
 * account. clearAttachmentsForAccountChange cancels the tagged work and deletes every stored
 * attachment.
 */
package com.bravavio.aiows.android.common.feedback

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.FeedbackFailureContext
import com.bravavio.aiows.android.common.network.bean.FeedbackRequest
import com.bravavio.aiows.android.common.network.bean.FeedbackResponse
import com.bravavio.aiows.android.common.network.bean.FeedbackScreenshot
import com.bravavio.aiows.android.common.privacy.DiagnosticsConsent
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 用户反馈后端异步上报 Worker：`CoroutineWorker` + `WorkManager`（约束网络联通、指数退避）+
 * 唯一任务名 `feedback-{clientReportId}`。
 *
 * 账号与诊断授权在入队时快照进 WorkManager inputData，worker 重试时原样复用该快照。
 */
class FeedbackUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val outcome = runFeedback()
        // 仅当本次要重试且原账号仍是当前账号时保留附件，否则清理。
        val currentForPostReadFence =
            getInputData().getString(KEY_TRACE_ID)?.let {
                // A missing trace id makes the fence false, so the attachment is removed whatever
                // the outcome.
                FeedbackOwner.isCurrent(applicationContext, it, queuedOwner())
            } ?: false
        // The owner is checked again after the attempt, so an account switch during the network
        // call still deletes the screenshot. A RETRY only keeps it for a later attempt that can
        // still read it. For example, if the outcome is RETRY but the account changed, the file is
        // removed and Result.retry() is still returned. The next attempt is then rejected in
        // runFeedback.
        if (outcome != AttemptOutcome.RETRY || !currentForPostReadFence) {
            val clientReportId = getInputData().getString(KEY_CLIENT_REPORT_ID)
            // Only ids that pass FeedbackReportId.isValid are handed to the attachment store.
            if (clientReportId != null && FeedbackReportId.isValid(clientReportId)) {
                FeedbackAttachmentStore.remove(
                    applicationContext,
                    clientReportId,
                )
            }
        }
        // WorkManager reruns the work with the exponential backoff only for retry. Success and
        // failure both end this unique work.
        return when (outcome) {
            AttemptOutcome.ACCEPTED -> Result.success()
            AttemptOutcome.RETRY -> Result.retry()
            AttemptOutcome.REJECTED -> Result.failure()
        }
    }

    /**
     * The result of one upload attempt, independent of WorkManager's Result type.
     */
    private enum class AttemptOutcome { ACCEPTED, RETRY, REJECTED }

    /**
     * Rebuilds the permit captured at enqueue time. It returns null when no grant id was stored,
     * and version and since fall back to 0.
     */
    private fun diagnosticsPermit(): DiagnosticsConsent.Permit? {
        val id = getInputData().getString(KEY_DIAGNOSTICS_GRANT) ?: return null
        return DiagnosticsConsent.Permit(
            version = getInputData().getInt(KEY_DIAGNOSTICS_VERSION, 0),
            grantId = id,
            sinceMillis = getInputData().getLong(KEY_DIAGNOSTICS_SINCE, 0L),
        )
    }

    /**
     * Returns null unless the schema-1 owner fields written by enqueue are present. A missing
     * generation reads as -1 and is rejected by the non-negative check.
     */
    private fun queuedOwner(): AccountEpochToken? {
        val data = getInputData()
        val keys = data.keyValueMap.keys
        if (keys.isEmpty()) return null
        if (keys.none {
                it == KEY_OWNER_SCHEMA ||
                    it == KEY_OWNER_GENERATION ||
                    it == KEY_OWNER_FINGERPRINT
            }
        ) {
            return null
        }
        if (data.getInt(KEY_OWNER_SCHEMA, 0) != 1) return null
        val fingerprint = data.getString(KEY_OWNER_FINGERPRINT) ?: return null
        val generation = data.getLong(KEY_OWNER_GENERATION, -1L)
        return if (generation >= 0L) {
            AccountEpochToken(generation, fingerprint)
        } else {
            null
        }
    }

    /**
     * Validation runs in a fixed order: note, then stable ids, then the account, all before any
     * I/O. Each failure ends the work as REJECTED, because a retry would read the same inputData.
     */
    private suspend fun runFeedback(): AttemptOutcome {
        val note = getInputData().getString(KEY_NOTE)
        if (note.isNullOrBlank()) {
            Log.w(TAG, "缺少 note，放弃本次提交")
            return AttemptOutcome.REJECTED
        }
        // A blank trace id counts as missing.
        val traceId = getInputData().getString(KEY_TRACE_ID)?.takeIf { it.isNotBlank() }
        val clientReportId = getInputData().getString(KEY_CLIENT_REPORT_ID)
            ?.takeIf { FeedbackReportId.isValid(it) }
        if (traceId == null || clientReportId == null) {
            Log.w(TAG, "缺少稳定反馈身份，放弃本次提交")
            return AttemptOutcome.REJECTED
        }
        val owner = queuedOwner()
        if (!FeedbackOwner.isCurrent(applicationContext, traceId, owner)) {
            Log.w(TAG, "原反馈账号已不可用，未发送；保留原任务数据")
            return AttemptOutcome.REJECTED
        }
        // submit 内含阻塞的网络与文件 I/O，放到 IO 线程。
        return withContext(Dispatchers.IO) {
            // requireNotNull throws if owner is null. That throw is outside submit's catch, so it
            // propagates out of doWork instead of becoming RETRY.
            submit(note, traceId, clientReportId, requireNotNull(owner))
        }
    }

    /**
     * Sends the report with blocking calls and maps every thrown exception to RETRY. This includes
     * Gson parsing and attachment reads. The owner is checked again here because time may have
     * passed since the check in runFeedback.
     */
    private fun submit(
        note: String,
        traceId: String,
        clientReportId: String,
        owner: AccountEpochToken,
    ): AttemptOutcome {
        if (!FeedbackOwner.isCurrent(applicationContext, traceId, owner)) {
            return AttemptOutcome.REJECTED
        }
        try {
            // failureContext：入队时序列化为 JSON 经 inputData 传入，这里用 Gson 反序列化；无则不带。
            val dto = getInputData().getString(KEY_FAILURE_CONTEXT)?.let {
                // A malformed JSON string throws here and so turns into RETRY, not a dropped
                // context.
                Gson().fromJson(it, FeedbackFailureContext::class.java)
            }
            // 截图：入队时已落附件缓存，这里读出并编码上送；读取失败不阻断文字反馈。
            val hasScreenshot = getInputData().getBoolean(KEY_SCREENSHOT, false)
            // A null read result means the stored screenshot could not be read. The text is still
            // sent without it.
            val shotBytes = if (hasScreenshot) {
                FeedbackAttachmentStore.read(
                    applicationContext,
                    clientReportId,
                )
            } else {
                null
            }
            // 有截图请求却读不出 → 在上下文中把截图状态标为 failed。
            val ctx = if (hasScreenshot && shotBytes == null) {
                // If no failure context was queued, the unreadable screenshot leaves no status at
                // all.
                dto?.copy(screenshotStatus = "failed")
            } else {
                dto
            }
            // The OS string comes from the template, for example "Android 14 (API 34)". The device
            // string is manufacturer and model joined by a space.
            val request = FeedbackRequest(
                note = note,
                appVersion = "4.4.3 (4040303)",
                osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                traceId = traceId,
                context = ctx,
                screenshot = shotBytes?.let {
                    // NO_WRAP keeps the Base64 data on one line, with no inserted line breaks.
                    FeedbackScreenshot(
                        data = Base64.encodeToString(it, Base64.NO_WRAP),
                    )
                },
            )
            // execute() is a synchronous Retrofit call, which is why submit runs on
            // Dispatchers.IO.
            var httpResp = ApiClient.apiService.submitFeedback(request, owner).execute()
            // 截图被拒时去掉截图重试一次，仅当原账号仍是当前账号。
            if (request.screenshot != null && attachmentRejected(httpResp)) {
                // If the account changed, the first rejected response is classified as it is. A
                // 413 or 400 then falls into the other-4xx branch and is REJECTED.
                if (FeedbackOwner.isCurrent(applicationContext, traceId, owner)) {
                    httpResp = ApiClient.apiService.submitFeedback(
                        request.copy(
                            screenshot = null,
                            context = request.context?.copy(screenshotStatus = "failed"),
                        ),
                        owner,
                    ).execute()
                }
            }
            // Only the last response, the one after the screenshot-free retry if that ran, decides
            // the outcome.
            return classify(httpResp, traceId, clientReportId, owner)
        } catch (e: Throwable) {
            // 网络/序列化等异常 → 可重试；日志只记异常类名。
            Log.w(TAG, "反馈提交异常(可重试): exception=${e.javaClass.simpleName}")
            return AttemptOutcome.RETRY
        }
    }

    /**
     * Returns true for any 413. For a 400 it returns true only when the error body's error.code is
     * the invalid-screenshot code. Any other status, or an unreadable or unparsable body, returns
     * false. errorBody().string() consumes the stream, so the body can be read only once here.
     */
    private fun attachmentRejected(httpResp: Response<FeedbackResponse>): Boolean {
        if (httpResp.code() == 413) return true // 体积超限
        if (httpResp.code() != 400) return false
        return runCatching {
            val err = Gson().fromJson(httpResp.errorBody()?.string(), FeedbackResponse::class.java)
            err?.error?.code == "feedback/invalid-screenshot" // 仅截图无效类 400
        }.getOrDefault(false)
    }

    /**
     * 按后端响应分类（日志只记 httpCode / businessCode / clientReportId）。
     *
     * - 成功且带 feedbackId → 依次执行回链动作（原账号仍为当前账号时写诊断行、经
     *   [HeraApp.pushRemoteLog] 上送 flush），返回 [AttemptOutcome.ACCEPTED]。
     * - 成功但缺 feedbackId，或被业务拒绝 → [AttemptOutcome.REJECTED]。
     * - 401/403/408/429 → [AttemptOutcome.RETRY]。
     * - 其它 4xx → [AttemptOutcome.REJECTED]。
     * - 其余（如 5xx）→ [AttemptOutcome.RETRY]。
     */
    private fun classify(
        httpResp: Response<FeedbackResponse>,
        traceId: String,
        clientReportId: String,
        owner: AccountEpochToken?,
    ): AttemptOutcome {
        val body = httpResp.body()
        // An HTTP success with success=true but a blank feedbackId is rejected, not retried. This
        // is checked first so the linking branch below always has an id.
        if (httpResp.isSuccessful && body?.success == true && body.data?.feedbackId.isNullOrBlank()) {
            Log.e(TAG, "反馈成功响应缺少 feedbackId clientReportId=$clientReportId")
            return AttemptOutcome.REJECTED
        }
        if (httpResp.isSuccessful && body?.success == true && !body.data?.feedbackId.isNullOrBlank()) {
            val feedbackId = requireNotNull(body.data?.feedbackId)
            val actions = FeedbackLinkSequence.afterBackendSuccess(
                clientReportId = clientReportId,
                feedbackId = feedbackId,
                traceId = traceId,
                traceToken = DiagnosticToken.traceToken(traceId),
            )
            // Each action checks the owner again. Actions skipped after an account change are not
            // retried, and the outcome is still ACCEPTED.
            for (action in actions) {
                if (!FeedbackOwner.isCurrent(applicationContext, traceId, owner)) continue
                when (action) {
                    is FeedbackSubmissionAction.WriteDiagnostic ->
                        FeedbackDiagnosticLog.write(action.line, diagnosticsPermit())
                    is FeedbackSubmissionAction.Flush -> {
                        // When formatOrNull returns null, no flush line is written, but the remote
                        // log push below still runs.
                        FeedbackFlushFormatter.formatOrNull(
                            action.clientReportId,
                            action.stage,
                            DiagnosticToken.traceToken(action.traceId),
                        )?.let { FeedbackDiagnosticLog.write(it, diagnosticsPermit()) }
                        // The permit and owner passed here are the enqueue-time copies, not the
                        // current state.
                        HeraApp.instance.pushRemoteLog(
                            action.traceId,
                            diagnosticsPermit(),
                            clientReportId,
                            owner,
                        )
                    }
                    else -> Unit
                }
            }
            Log.i(TAG, "用户反馈提交成功并回链 clientReportId=$clientReportId")
            return AttemptOutcome.ACCEPTED
        }
        // This covers a 2xx response whose body is null or has success other than true. It is
        // treated as a final business rejection.
        if (httpResp.isSuccessful) {
            Log.e(TAG, "反馈被后端业务拒绝: businessCode=${body?.error?.code ?: "-"}")
            return AttemptOutcome.REJECTED
        }
        val code = httpResp.code()
        return when {
            // Examples: 429 gives RETRY, 404 gives REJECTED, 500 gives RETRY. A 3xx is not
            // isSuccessful in Retrofit and is outside 400..499, so 302 also gives RETRY.
            code in setOf(401, 403, 408, 429) -> {
                Log.w(TAG, "反馈提交可重试失败: httpCode=$code")
                AttemptOutcome.RETRY
            }
            code in 400..499 -> {
                Log.e(TAG, "反馈提交被拒: httpCode=$code")
                AttemptOutcome.REJECTED
            }
            else -> {
                Log.w(TAG, "反馈提交失败(可重试): httpCode=$code")
                AttemptOutcome.RETRY
            }
        }
    }

    companion object {
        private const val TAG = "FeedbackUploadWorker"

        /**
         * Every feedback request carries this tag, which lets clearAttachmentsForAccountChange
         * cancel them all at once.
         */
        private const val WORK_TAG = "feedback-upload"

        /**
         * The owner token is stored as three fields. queuedOwner accepts them only when
         * owner_schema equals 1.
         */
        private const val KEY_OWNER_SCHEMA = "owner_schema"
        private const val KEY_OWNER_GENERATION = "owner_generation"
        private const val KEY_OWNER_FINGERPRINT = "owner_fingerprint"
        private const val KEY_CLIENT_REPORT_ID = "client_report_id"
        private const val KEY_NOTE = "note"
        private const val KEY_TRACE_ID = "trace_id"
        private const val KEY_FAILURE_CONTEXT = "failure_context"
        private const val KEY_SCREENSHOT = "has_screenshot"
        private const val KEY_DIAGNOSTICS_VERSION = "diagnostics_version"
        private const val KEY_DIAGNOSTICS_GRANT = "diagnostics_grant"
        private const val KEY_DIAGNOSTICS_SINCE = "diagnostics_since"

        /** 正文最大码点数。 */
        private const val MAX_NOTE_CODE_POINTS = 1_000

        /**
         * Both enqueue and the queued-id lookup use this name, so the two must stay identical.
         */
        internal fun uniqueName(reportId: String): String =
            "feedback-$reportId"

        /**
         * Cuts by code points so a surrogate pair is never split. Example: 1001 emoji of two
         * UTF-16 units each give a count of 1001, which is over 1000. offsetByCodePoints(0, 1000)
         * returns 2000, so the result keeps exactly the first 1000 emoji.
         */
        internal fun truncateByCodePoints(
            text: String,
            max: Int = MAX_NOTE_CODE_POINTS,
        ): String {
            if (text.codePointCount(0, text.length) <= max) return text
            return text.substring(0, text.offsetByCodePoints(0, max))
        }

        /**
         * 入队 worker。仅当原账号仍为当前账号、note 非空白、traceId 非空白且不是 `anonymous`、
         * clientReportId 合法时才 [WorkManager.enqueueUniqueWork] 并返回 true；否则不入队，
         * 返回 false。未登录时只跳过本通道，EMAS 上报不受影响。
         *
         * note / traceId / 账号 / 诊断授权在入队时写入 WorkManager inputData，worker 重试时原样复用。
         */
        @Throws(InterruptedException::class, ExecutionException::class)
        internal fun enqueue(
            context: Context,
            note: String?,
            traceId: String,
            clientReportId: String,
            diagnosticsPermit: DiagnosticsConsent.Permit?,
            owner: AccountEpochToken?,
            failureContext: FeedbackFailureContext? = null,
            screenshot: ByteArray? = null,
            onQueued: ((UUID) -> Unit)? = null,
        ): Boolean {
            // The account is checked first, so a stale caller writes nothing to the attachment
            // store.
            if (!FeedbackOwner.isCurrent(context, traceId, owner)) return false
            if (note.isNullOrBlank()) return false
            val app = context.applicationContext
            // 未登录不入队；EMAS 上报是独立通道，不受影响。
            if (traceId.isBlank() || traceId == "anonymous") {
                Log.w(TAG, "未登录，跳过反馈上报（EMAS 那份不受影响）")
                return false
            }
            if (!FeedbackReportId.isValid(clientReportId)) {
                Log.w(TAG, "clientReportId 非法，跳过反馈后端入队")
                return false
            }
            // 按 Unicode 码点（而非 UTF-16 单元）截断正文。
            val truncated = truncateByCodePoints(note)
            // 截图在入队前落盘；无截图时清掉同 id 的旧附件。
            if (screenshot == null) {
                // Removing any leftover file under this id stops a retried worker from sending a
                // screenshot from an earlier report.
                FeedbackAttachmentStore.remove(app, clientReportId)
            }
            val screenshotStored = if (screenshot != null) {
                // requireNotNull throws when owner is null. save reports whether the bytes were
                // stored, and only a true result marks the job as having a screenshot.
                FeedbackAttachmentStore.save(app, clientReportId, screenshot, requireNotNull(owner))
            } else {
                false
            }
            val degradedContext = failureContext?.let {
                // A screenshot that was supplied but not saved is recorded as failed in the
                // context, so the backend learns of it.
                if (screenshot != null && !screenshotStored) {
                    it.copy(screenshotStatus = "failed")
                } else {
                    it
                }
            }
            // failureContext 序列化为 JSON 经 inputData 传入；超过 2048 字节则放弃入队。
            val failureJson = degradedContext?.let { Gson().toJson(it) }
            // Over 2048 UTF-8 bytes the report is dropped entirely. The screenshot that may just
            // have been saved is deleted so no orphan file stays behind.
            if (failureJson != null && failureJson.toByteArray(Charsets.UTF_8).size > 2048) {
                FeedbackAttachmentStore.remove(app, clientReportId)
                return false
            }
            // The second check covers an account change while the screenshot was being written.
            // The new file is removed before returning.
            if (!FeedbackOwner.isCurrent(context, traceId, owner)) {
                FeedbackAttachmentStore.remove(app, clientReportId)
                return false
            }
            val builder = OneTimeWorkRequestBuilder<FeedbackUploadWorker>()
                .addTag(WORK_TAG)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                // 指数退避 30s 起步。
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.SECONDS,
                )
            // 账号与诊断授权快照进 inputData，worker 重试时原样复用。
            val data = Data.Builder()
                .putInt(KEY_OWNER_SCHEMA, 1)
                .putLong(KEY_OWNER_GENERATION, requireNotNull(owner).generation)
                .putString(KEY_OWNER_FINGERPRINT, owner.ownerFingerprint)
                .putInt(KEY_DIAGNOSTICS_VERSION, diagnosticsPermit?.version ?: 0)
                .putString(KEY_DIAGNOSTICS_GRANT, diagnosticsPermit?.grantId)
                .putLong(KEY_DIAGNOSTICS_SINCE, diagnosticsPermit?.sinceMillis ?: 0L)
                .putString(KEY_TRACE_ID, traceId)
                .putString(KEY_CLIENT_REPORT_ID, clientReportId)
                .putString(KEY_NOTE, truncated)
                .putString(KEY_FAILURE_CONTEXT, failureJson)
                .putBoolean(KEY_SCREENSHOT, screenshotStored)
                .build()
            val request = builder
                .setInputData(data)
                .build()
            try {
                // result.get() blocks until WorkManager has recorded the request, and its
                // exceptions are rethrown to the caller. If enqueueing fails, the screenshot is
                // removed first.
                WorkManager.getInstance(app).enqueueUniqueWork(
                    uniqueName(clientReportId),
                    ExistingWorkPolicy.KEEP, // 同 clientReportId 不重复入队
                    request,
                ).result.get()
            } catch (error: Exception) {
                FeedbackAttachmentStore.remove(app, clientReportId)
                throw error
            }
            // Truncation keeps a prefix, so a changed UTF-16 length means text was cut. The logged
            // len is in UTF-16 units, not code points.
            val truncatedFlag = truncated.length != note.length
            Log.i(
                TAG,
                "用户反馈已入队 clientReportId=$clientReportId (len=${truncated.length}, truncated=$truncatedFlag)",
            )
            // With KEEP the unfinished work already under this name is the one that runs.
            val queuedId = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork(uniqueName(clientReportId)).get()
                .firstOrNull { !it.state.isFinished }?.id ?: request.id
            // The callback gets the id of the work that will actually run, which may be an earlier
            // request kept by KEEP. request.id is used only when no unfinished work is found.
            onQueued?.invoke(queuedId)
            return true
        }

        /**
         * Tagged work is cancelled only if attachments exist. The blocking get() makes the cancel
         * finish before purge deletes the files.
         */
        internal fun clearAttachmentsForAccountChange(context: Context) {
            if (FeedbackAttachmentStore.hasAttachments(context)) {
                WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG).result.get()
            }
            FeedbackAttachmentStore.purge(context)
        }
    }
}
