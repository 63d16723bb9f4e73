/*
 * Obtains and checks short-lived storage credentials for uploading an owned audio file. A caller
 * captures an epoch token for the signed-in user and maps the file name to a content type. It then
 * calls requestGrant, which checks the token around the network call and returns the grant only if
 * validate accepts it.
 */
package com.bravavio.aiows.android.upload

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.StsTokenRequest
import com.bravavio.aiows.android.common.network.bean.StsTokenResponse
import java.io.IOException
import java.time.Instant
import java.time.OffsetDateTime

internal object OwnedAudioUpload {
    /**
     * Returns null when no user is signed in; otherwise captures a gate token for that user's
     * fingerprint.
     */
    fun capture(context: Context) = HybridAuthManager.getInstance(context).currentUserId?.let {
        AccountEpochGates.get(context).capture(AccountEpochGates.fingerprintFor(it))
    }

    fun validate(
        data: StsTokenResponse.StsTokenData,
        previous: OwnedUploadIdentity? = null,
    ): Boolean {
        // Regex.matches needs the whole key to match, so any extra text before or after the
        // allowed form is rejected.
        val safeIdentifier = Regex("owned-audio/v1/[0-9a-fA-F-]{36}/audio\\.(m4a|mp3|wav|aac|ogg|flac)")
        val contentTypes = setOf("audio/mp4", "audio/mpeg", "audio/wav", "audio/aac", "audio/ogg", "audio/flac")
        // An expiration that cannot be parsed counts as expired rather than throwing.
        val alive = runCatching { OffsetDateTime.parse(data.expiration).toInstant().isAfter(Instant.now()) }.getOrDefault(false)
        // Because && binds tighter than ||, a renewal must repeat the previous uploadId, objectKey
        // and contentType exactly.
        return data.uploadProtocol == "owned-v1" && !data.uploadId.isNullOrBlank() &&
            !data.objectKey.isNullOrBlank() && safeIdentifier.matches(data.objectKey) && data.contentType in contentTypes &&
            !data.bucket.isNullOrBlank() && !data.endpoint.isNullOrBlank() && alive &&
            data.accessKeyId.isNotBlank() && data.accessKeySecret.isNotBlank() && data.securityToken.isNotBlank() &&
            (previous == null || previous.uploadId == data.uploadId && previous.objectKey == data.objectKey && previous.contentType == data.contentType)
    }

    /**
     * For example, "Clip.M4A" yields audio/mp4, while a name with no dot has an empty extension
     * and throws.
     */
    fun contentType(fileName: String) = when(fileName.substringAfterLast('.', "").lowercase()){
        "m4a" -> "audio/mp4"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "aac" -> "audio/aac"
        "ogg" -> "audio/ogg"
        "flac" -> "audio/flac"
        "mpeg" -> "audio/mpeg"
        else -> throw IOException("Unsupported audio type")
    }

    fun requestGrant(context: Context, epoch: AccountEpochToken, previous: OwnedUploadIdentity?, contentType: String, sessionId: String?): StsTokenResponse.StsTokenData {
        val gate = AccountEpochGates.get(context)
        if(!gate.isTokenValid(epoch)) throw IOException("Upload account changed")
        // A renewal sends only the previous uploadId, and a first request sends only the content
        // type.
        val response = ApiClient.apiService.ownedStsToken(StsTokenRequest(sessionId, "owned-v1", previous?.uploadId, if(previous == null) contentType else null), epoch).execute()
        // A response that arrives after the epoch token stopped being valid is thrown away.
        if(!gate.isTokenValid(epoch)) throw IOException("Upload account changed")
        val data = response.body()?.data
        // A 200 response with bad data also throws OwnedGrantException, carrying that code.
        return if(response.isSuccessful && response.body()?.success == true && data != null && validate(data, previous)) data
        else throw OwnedGrantException(response.code())
    }
}
