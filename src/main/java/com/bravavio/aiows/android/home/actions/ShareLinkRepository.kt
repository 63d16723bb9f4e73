/*
 * Asks the backend to create a share link for a ShareTarget and turns the outcome into a
 * ShareLinkResult. fetchShareLink builds the request with createRequest and awaits the Rx call. It
 * accepts the reply only if validatedUrl passes every field check. Throwables from the call are
 * mapped through failureKind, while coroutine cancellation is rethrown rather than reported as a
 * failure.
 */
package com.bravavio.aiows.android.home.actions

import android.util.Log

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.ShareCreateRequest
import com.bravavio.aiows.android.common.network.bean.ShareCreateResponse

import java.net.URI
import java.util.concurrent.CancellationException

import kotlinx.coroutines.rx3.await

internal object ShareLinkRepository {

    private const val TAG = "ShareLinkRepository"
    /**
     * A public id must be 1 to 64 ASCII letters, digits, underscores or hyphens; an empty or
     * longer id rejects the whole response.
     */
    private val PUBLIC_ID_REGEX = Regex("^[A-Za-z0-9_-]{1,64}$")

    suspend fun fetchShareLink(target: ShareTarget): ShareLinkResult {
        val request = createRequest(target)
        return try {
            val response = ApiClient.apiService.createShare(request).await()
            // A reply that arrives but fails validation is reported as RETRY_LATER, the same kind
            // as an unrecognised error.
            val url = validatedUrl(response, request.sourceType)
            if (url != null) {
                ShareLinkResult.Success(url)
            } else {
                Log.w(TAG, "createShare wire validation failed, sourceType=${request.sourceType}")
                ShareLinkResult.Failed(ShareLinkFailureKind.RETRY_LATER)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            val kind = failureKind(throwable)
            Log.w(TAG, "createShare failed, sourceType=${request.sourceType}, outcome=$kind")
            ShareLinkResult.Failed(kind)
        }
    }

    /**
     * Each target maps to a source-type string that validatedUrl later requires the server to echo
     * back. AiReply also sends the message id, while the other two targets send a single id.
     */
    internal fun createRequest(target: ShareTarget): ShareCreateRequest =
        when (target) {
            is ShareTarget.Recording -> ShareCreateRequest(
                "meeting",
                target.cardId
            )

            is ShareTarget.AiReply -> ShareCreateRequest(
                "ai_reply",
                target.channelId,
                target.messageId
            )

            is ShareTarget.AiConversation -> ShareCreateRequest(
                "ai_conversation",
                target.channelId
            )
        }

    /** 校验服务端返回的分享数据，任一字段不合法时返回 null。 */
    internal fun validatedUrl(
        response: ShareCreateResponse,
        expectedSourceType: String
    ): String? {
        val data = response.data ?: return null
        // A null publicId becomes empty, and the regex rejects it because it needs at least one
        // character.
        val publicId = data.publicId.orEmpty()
        if (!PUBLIC_ID_REGEX.matches(publicId)) return null
        // The server must echo the requested source type, so a meeting reply to an ai_reply
        // request is rejected.
        if (data.sourceType != expectedSourceType) return null
        // createdAt and reused are not returned by this method, yet if either is missing the
        // response counts as malformed.
        if (data.createdAt.isNullOrBlank() || data.reused == null) return null
        val url = data.url ?: return null
        if (!isSafeHttpsUrl(url)) return null
        return url
    }

    private fun isSafeHttpsUrl(value: String): Boolean =
        try {
            val uri = URI(value)
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null
        } catch (_: Throwable) {
            false
        }

    /**
     * Only the two known business codes get specific kinds; any other code, including a null
     * result, maps to RETRY_LATER.
     */
    internal fun failureKind(error: Throwable): ShareLinkFailureKind =
        when (HttpErrors.businessCode(error)) {
            "share/source-not-found" -> ShareLinkFailureKind.SOURCE_NOT_FOUND
            "share/source-not-complete" -> ShareLinkFailureKind.SOURCE_NOT_COMPLETE
            else -> ShareLinkFailureKind.RETRY_LATER
        }
}
