/*
 * Submits one retranscription request and reduces every outcome to a RetranscribeSubmitResult.
 * send runs the caller's request through the language-fallback helper, maps a successful envelope
 * to Accepted, and sends envelope business errors and HTTP errors through rejection; any other
 * error becomes Failed. rejection is a pure `when` in which the first matching branch wins, so the
 * order of its checks decides the result when several could match.
 */
package com.bravavio.aiows.android.trans.retranscribe

import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.TranscriptionQuotaGate
import com.bravavio.aiows.android.common.network.bean.RetranscribeEnvelope
import com.bravavio.aiows.android.trans.language.sendWithTranscribeLanguage
import io.reactivex.rxjava3.core.Single
import retrofit2.HttpException

/**
 * "提交重转写"的核心：发请求 → 把结果归一为 [RetranscribeSubmitResult]
 * （in-progress 当成已受理、配额拒绝归 [RetranscribeSubmitResult.QuotaExhausted]、
 * no-audio / 不可用归各自结果，其余失败归 [RetranscribeSubmitResult.Failed]）。仅依赖网络层 + RxJava，不触碰 Android API。
 */
object RetranscribeSubmit {

    /**
     * A repeat submission that hits this code counts as accepted rather than as an error.
     */
    const val CODE_IN_PROGRESS = "retranscribe_in_progress"
    private const val CODE_NO_AUDIO = "retranscribe_no_audio"
    /**
     * These codes give Unavailable only when there is no HTTP status or the status is 409.
     */
    private val CODES_UNAVAILABLE = setOf("retranscribe_unavailable", "retranscribe_not_completed")

    /**
     * 403 and 405 give Unavailable whatever the code is, but only after the quota check has had
     * its turn.
     */
    private const val HTTP_FORBIDDEN = 403
    private const val HTTP_METHOD_NOT_ALLOWED = 405
    /**
     * 409 is the only HTTP status under which the business codes above are matched.
     */
    private const val HTTP_CONFLICT = 409

    /**
     * @param language   用户选的语种，可为 null
     * @param onLanguageRejected 后端以语种错误码拒绝时回调；之后以 `"auto"` 重发
     * @param request    真正发请求的动作，入参为本次使用的语种
     */
    fun send(
        language: String?,
        onLanguageRejected: () -> Unit,
        request: (String?) -> Single<RetranscribeEnvelope>,
    ): Single<RetranscribeSubmitResult> {
        // A synchronous throw while building the request becomes an error Single, so it reaches
        // the same onErrorReturn mapping as any later failure.
        val attempt = try {
            // The user's language goes first; if the backend rejects it by error code,
            // onLanguageRejected fires and the request is sent again with "auto".
            sendWithTranscribeLanguage(
                selection = language,
                errorCodeOf = { it.error?.code },
                onRejected = { onLanguageRejected() },
                fallback = "auto",
                send = request,
            )
        } catch (throwable: Exception) {
            // A thrown HttpException still reaches rejection through onErrorReturn; any other
            // exception ends as Failed.
            Single.error(throwable)
        }
        return attempt
            .map { envelope ->
                if (envelope.success) {
                    // Blank taskId or language strings become null, so callers only test for null.
                    RetranscribeSubmitResult.Accepted(
                        taskId = envelope.data?.taskId?.takeIf { it.isNotBlank() },
                        language = envelope.data?.transcribeLanguage?.takeIf { it.isNotBlank() },
                    )
                } else {
                    // 信封里的业务码按拒绝归一（无 HTTP 状态）。
                    rejection(httpStatus = null, code = envelope.error?.code, taskId = envelope.error?.taskId)
                }
            }
            .onErrorReturn { error ->
                if (error !is HttpException) return@onErrorReturn RetranscribeSubmitResult.Failed
                // If no business body can be parsed, code and taskId are null and only the status
                // decides; for example, a 405 with an empty body still gives Unavailable.
                val body = HttpErrors.businessError(error)
                rejection(httpStatus = error.code(), code = body?.code, taskId = body?.taskId)
            }
    }

    /**
     * 把一次拒绝响应归一为提交结果（纯逻辑，无网络依赖）。
     *
     * - 无状态或 409 + `retranscribe_in_progress` → [RetranscribeSubmitResult.Accepted]（已有重转写在处理中）
     * - 配额拒绝 → [RetranscribeSubmitResult.QuotaExhausted]
     * - 无状态或 409 + `retranscribe_no_audio` → [RetranscribeSubmitResult.NoAudio]
     * - 无状态或 409 + `retranscribe_unavailable` / `retranscribe_not_completed`、403、405 → [RetranscribeSubmitResult.Unavailable]
     * - 其余 / 未识别 → [RetranscribeSubmitResult.Failed]
     */
    fun rejection(httpStatus: Int?, code: String?, taskId: String?): RetranscribeSubmitResult = when {
        (httpStatus == null || httpStatus == HTTP_CONFLICT) && code == CODE_IN_PROGRESS ->
            RetranscribeSubmitResult.Accepted(taskId = taskId?.takeIf { it.isNotBlank() }, language = null)
        // Because this check comes before no-audio, unavailable and 403/405, anything the gate
        // recognises is reported as QuotaExhausted, even under those statuses.
        TranscriptionQuotaGate.isQuotaRejection(httpStatus, code) -> RetranscribeSubmitResult.QuotaExhausted
        (httpStatus == null || httpStatus == HTTP_CONFLICT) && code == CODE_NO_AUDIO ->
            RetranscribeSubmitResult.NoAudio
        (httpStatus == null || httpStatus == HTTP_CONFLICT) && code in CODES_UNAVAILABLE ->
            RetranscribeSubmitResult.Unavailable
        // For example, a 403 carrying retranscribe_in_progress lands here as Unavailable, because
        // the Accepted branch needs no status or 409.
        httpStatus == HTTP_FORBIDDEN || httpStatus == HTTP_METHOD_NOT_ALLOWED ->
            RetranscribeSubmitResult.Unavailable
        else -> RetranscribeSubmitResult.Failed
    }
}
