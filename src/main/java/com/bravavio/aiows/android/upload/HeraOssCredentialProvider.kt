/*
 * Hands the OSS SDK temporary STS credentials by one of three paths, picked on every token
 * request: a frozen grant from the loader, an owned grant that is only fetched while the account
 * epoch is still valid, or a plain STS request to the API. Each path also records the granted
 * bucket and endpoint in uploadTarget, so callers can read where uploads should go after a token
 * is issued. recordingSessionId is sent with owned and plain requests, so it should be set before
 * the SDK asks for a token. Errors are caught and turned into a null token instead of being thrown
 * to the SDK.
 */
package com.bravavio.aiows.android.upload

import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.common.network.bean.StsTokenRequest
import com.bravavio.aiows.android.common.network.bean.StsTokenResponse
import java.time.OffsetDateTime

/**
 * Hera OSS 联邦凭证提供者：获取 STS 临时凭证。
 *
 * [frozenGrantLoader] 非 null 时为冻结凭证上传；否则 [ownedIdentity] 非 null 时按 epoch 校验后申请 owned 凭证（需同时提供 [ownedContext]）；两者皆 null 时通过 ApiService.stsToken() 获取非 owned 凭证。
 */
class HeraOssCredentialProvider(
    private val ownedContext: Context? = null,
    private val ownedIdentity: OwnedUploadIdentity? = null,
    initialGrant: StsTokenResponse.StsTokenData? = null,
    private val frozenGrantLoader: (() -> StsTokenResponse.StsTokenData?)? = null,
) : OSSFederationCredentialProvider() {

    /** STS 请求携带的录音会话 id。 */
    @Volatile
    var recordingSessionId: String? = null

    /**
     * Seeded from initialGrant, but it stays null when that grant lacks a non-blank bucket or
     * endpoint.
     */
    @Volatile
    var uploadTarget: OssUploadTarget? = initialGrant?.let {
        mergeUploadTarget(null, it.bucket, it.endpoint)
    }
        private set

    /**
     * Only the owned path reads this. It is used for the first token and then cleared, so every
     * later refresh requests a fresh grant.
     */
    private var firstGrant: StsTokenResponse.StsTokenData? = initialGrant

    override fun getFederationToken(): OSSFederationToken? {
        // The frozen path returns null if the loader has no grant, if the expiration has passed,
        // or if bucket or endpoint is missing. An expiration that cannot be parsed throws and also
        // ends in null; there is no fallback expiry here.
        frozenGrantLoader?.let { loadFrozen ->
            return try {
                val g = loadFrozen() ?: return null
                val exp = OffsetDateTime.parse(g.expiration).toEpochSecond()
                if (exp <= System.currentTimeMillis() / 1000) return null
                // Passing null as current means a grant without a full target gives no token,
                // instead of keeping the previous target.
                uploadTarget = mergeUploadTarget(null, g.bucket, g.endpoint) ?: return null
                OSSFederationToken(g.accessKeyId, g.accessKeySecret, g.securityToken, exp)
            } catch (_: Exception) {
                null
            }
        }

        ownedIdentity?.let { id ->
            return try {
                val ctx = requireNotNull(ownedContext)
                // A stale epoch stops the call before any grant is requested.
                if (!AccountEpochGates.get(ctx).isTokenValid(id.epoch)) return null
                val grant =
                    firstGrant ?: OwnedAudioUpload.requestGrant(
                        ctx,
                        id.epoch,
                        id,
                        id.contentType,
                        recordingSessionId,
                    )
                // Cleared before validation, so an initial grant that fails validation is not
                // offered again on the next refresh.
                firstGrant = null
                if (!OwnedAudioUpload.validate(grant, id)) return null
                // Unlike the plain path, a grant missing bucket or endpoint sets uploadTarget to
                // null here, yet a token is still returned.
                uploadTarget = mergeUploadTarget(null, grant.bucket, grant.endpoint)
                OSSFederationToken(grant.accessKeyId, grant.accessKeySecret, grant.securityToken,
                    parseExpirationEpochSec(grant.expiration))
            } catch (_: Exception) {
                null
            }
        }

        // The session id is read once, so the request and every log line use the same value even
        // if the volatile field changes meanwhile.
        val sid = recordingSessionId
        return try {
            val response = ApiClient.apiService.stsToken(StsTokenRequest(recordingSessionId = sid)).execute()
            val body = response.body()
            val data = body?.data
            if (response.isSuccessful && body != null && body.success && data != null) {
                // If either field is blank, the existing target is kept. For example, bucket "b"
                // with a blank endpoint leaves the previous target in place.
                val merged = mergeUploadTarget(uploadTarget, data.bucket, data.endpoint)
                // 响应 bucket/endpoint 缺失或半套下发时沿用已有目标。
                if (merged == uploadTarget &&
                    (data.bucket.isNullOrBlank() || data.endpoint.isNullOrBlank())
                ) {
                    Log.w(
                        TAG,
                        "STS 响应 bucket/endpoint 缺失或半套下发(bucket=${data.bucket}, endpoint=${data.endpoint})，沿用已有目标 ${uploadTarget ?: "<none>"}",
                    )
                }
                uploadTarget = merged
                Log.d(
                    TAG,
                    "STS token acquired, sessionId=${sid ?: "<none>"}, expires at ${data.expiration}, uploadTarget=${merged ?: "<absent>"}",
                )
                // 返回 OSS 请求凭证
                OSSFederationToken(
                    data.accessKeyId,
                    data.accessKeySecret,
                    data.securityToken,
                    parseExpirationEpochSec(data.expiration),
                )
            } else {
                Log.e(
                    TAG,
                    "STS token request failed: HTTP ${response.code()}, sessionId=${sid ?: "<none>"}, error=${body?.error?.message}",
                )
                // A non-2xx status, a missing body, success=false, or null data all produce a null
                // token.
                null
            }
        } catch (e: Throwable) {
            Log.e(TAG, "STS token request error: sessionId=${sid ?: "<none>"}, ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "HeraOssCredential"

        /** 过期时间解析失败时的兜底有效期（秒）。 */
        private const val FALLBACK_EXPIRY_SEC: Long = 600

        /** 响应 bucket/endpoint 非空才迁移目标，否则沿用 [current]（可能为 null）。 */
        fun mergeUploadTarget(
            current: OssUploadTarget?,
            bucket: String?,
            endpoint: String?,
        ): OssUploadTarget? {
            // Blank strings count as absent, just like null.
            val b = bucket?.takeIf { it.isNotBlank() }
            val e = endpoint?.takeIf { it.isNotBlank() }?.let { normalizeEndpointToHttps(it) }
            // Both values are needed to build a new target. A half set returns current unchanged.
            return if (b != null && e != null) OssUploadTarget(b, e) else current
        }

        /** 将 endpoint 统一为 https:// 前缀。 */
        fun normalizeEndpointToHttps(raw: String): String =
            when {
                raw.startsWith("https://") -> raw
                // While the server origin is overridden (runs and tests), the OSS stand-in's plain
                // http endpoint that the server hands out is kept as given.
                ApiOrigin.override != null && raw.startsWith("http://") -> raw
                raw.startsWith("http://") -> "https://" + raw.removePrefix("http://")
                else -> "https://$raw"
            }

        /**
         * A null or unparsable expiration gives now plus 600 seconds, so if the clock reads 1000 s
         * the result is 1600.
         */
        fun parseExpirationEpochSec(expiration: String?): Long =
            try {
                OffsetDateTime.parse(expiration).toEpochSecond()
            } catch (_: Throwable) {
                System.currentTimeMillis() / 1000 + FALLBACK_EXPIRY_SEC
            }
    }
}
