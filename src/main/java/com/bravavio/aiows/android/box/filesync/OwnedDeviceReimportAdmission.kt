/*
 * Decides whether an owned-device reimport may be attempted and derives the identifiers it needs.
 * Admission depends only on the request flags, the request's source fields and the failed call's
 * HTTP status and business code. Each derivation first reads the current session's user id and
 * keeps it only if AccountEpochGates maps it to the given owner fingerprint. Otherwise the result
 * is null. The surviving user id is then hashed together with request or device data through
 * Mr20ReimportPhysicalIdentity.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest

import retrofit2.HttpException

object OwnedDeviceReimportAdmission {
    fun eligible(
        error: Exception,
        request: RecordingSessionRequest,
        explicit: Boolean,
        anchored: Boolean,
        started: Boolean,
        completeManualProof: Boolean
    ): Boolean {
        if (!explicit || anchored || started || !completeManualProof) return false
        // A null sourceReference is treated as card, so only recordingSource 3 with a card or
        // absent reference and no locator passes.
        if (request.recordingSource != 3 || (request.sourceReference ?: "card") != "card" || request.sourceLocator != null) return false
        val http = error as? HttpException ?: return false
        return http.code() == 404 &&
            HttpErrors.peekBusinessCode(error) == "recording_instance_source_unavailable"
    }

    fun physicalHash(
        context: Context,
        owner: String,
        body: RecordingSessionRequest
    ): String? = TokenManager(context).currentSession?.userId?.takeIf {
        AccountEpochGates.fingerprintFor(it) == owner
    }?.let { Mr20ReimportPhysicalIdentity.hash(it, body) }

    /**
     * Legacy-file scope or a missing reimport request id returns null before the session is read.
     */
    fun instanceLocator(
        context: Context,
        owner: String,
        body: RecordingSessionRequest
    ): String? = body.takeUnless { it.reimportScope == "legacy_file" }
        ?.reimportRequestId
        ?.let { requestId ->
            TokenManager(context).currentSession?.userId
                ?.takeIf { AccountEpochGates.fingerprintFor(it) == owner }
                ?.let {
                    Mr20ReimportPhysicalIdentity.instanceLocator(
                        it,
                        body.deviceMac,
                        body.sessionKey,
                        requestId
                    )
                }
        }

    fun sourceLocator(
        context: Context,
        owner: String,
        mac: String
    ): String? = TokenManager(context).currentSession?.userId?.takeIf {
        AccountEpochGates.fingerprintFor(it) == owner
    }?.let { userId ->
        Mr20ReimportPhysicalIdentity.deploymentRegion(ApiClient.BASE_URL).let { region ->
            region ?: return null
            Mr20ReimportPhysicalIdentity.hash(
                Mr20ReimportPhysicalIdentity.deviceSourceCanonical(userId, region, mac)
            )
        }
    }
}
