/*
 * Wraps the device cellular-upload endpoints in suspend functions that each run one ApiService
 * call on the IO dispatcher, await it as an ApiCallResult, and then map the payload into
 * CellularUploadState or CellularSettingsResult. Every request carries the same owner token.
 * Turning upload on, whether directly or through the issued package's state, goes through the
 * injected consent check, which yields a consent-required Failure instead of a success.
 */
package com.bravavio.aiows.android.box.device.cellular

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiCallResult
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiFailureMessages
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.bean.CellularAckRequest
import com.bravavio.aiows.android.common.network.bean.CellularSettingsData
import com.bravavio.aiows.android.common.network.bean.CellularUploadUpdateRequest
import com.bravavio.aiows.android.common.network.map
import com.bravavio.aiows.android.common.network.toApiCallResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext

/**
 * Each request carries owner, which is null by default; the consent check is injectable so
 * tests can replace it.
 */
open class CellularUploadRepository(
    private val api: ApiService = ApiClient.apiService,
    private val owner: AccountEpochToken? = null,
    private val aiConsentAccepted: () -> Boolean = AiConsentGate::isAccepted
) {
    /** Config version currently enabled for this device, or 0 when upload is off or the state belongs to another device. */
    internal suspend fun enabledVersion(deviceId: Int): ApiCallResult<Int> = io {
        // The mapping gives, for deviceId 7, a state with device_id 7, upload_enabled true and
        // config_version 3 yielding 3; a null config_version yields 0, and device_id 8 or
        // upload_enabled null also yield 0.
        api.getDeviceCellular(deviceId, owner)
            .toApiCallResult(MESSAGES)
            .await()
    }.map { state ->
        if (state.device_id == deviceId && state.upload_enabled == true) state.config_version ?: 0 else 0
    }

    open suspend fun fetchState(deviceId: Int): ApiCallResult<CellularUploadState> = io {
        api.getDeviceCellular(deviceId, owner)
            .toApiCallResult(MESSAGES)
            .await()
    }.map(CellularUploadState.Companion::from)

    open suspend fun updateEnabled(deviceId: Int, enabled: Boolean, issuePackage: Boolean): ApiCallResult<CellularSettingsResult> = io {
        // Consent is checked only when enabling, so disabling always reaches the server; the early
        // return leaves io before any request is sent.
        if (enabled && !aiConsentAccepted()) {
            return@io ApiCallResult.Failure("ai/consent-required", "\u8bf7\u5148\u540c\u610f AI \u6570\u636e\u4f7f\u7528\u8bf4\u660e")
        }
        api.updateDeviceCellular(deviceId, CellularUploadUpdateRequest(upload_enabled = enabled, issue_package = issuePackage), owner)
            .toApiCallResult(MESSAGES)
            .await()
    }.map(::settingsResult)

    /**
     * Unlike updateEnabled, nothing is sent to the server here when enabled is false; the flag
     * only decides whether consent is checked up front.
     */
    suspend fun issuePackageForState(deviceId: Int, enabled: Boolean): ApiCallResult<CellularSettingsResult> {
        if (enabled && !aiConsentAccepted()) {
            return ApiCallResult.Failure("ai/consent-required", "\u8bf7\u5148\u540c\u610f AI \u6570\u636e\u4f7f\u7528\u8bf4\u660e")
        }
        // The request is already made before the second check, so a Failure returned below does
        // not undo what the server did.
        val result = issuePackage(deviceId)
        // The server may report upload as enabled even when it was not requested; consent is still required then.
        if (result is ApiCallResult.Success && result.data.state.uploadEnabled && !aiConsentAccepted()) {
            return ApiCallResult.Failure("ai/consent-required", "\u8bf7\u5148\u540c\u610f AI \u6570\u636e\u4f7f\u7528\u8bf4\u660e")
        }
        return result
    }

    open suspend fun issuePackage(deviceId: Int): ApiCallResult<CellularSettingsResult> = io {
        api.issueDeviceCellularPackage(deviceId, owner)
            .toApiCallResult(MESSAGES)
            .await()
    }.map(::settingsResult)

    /**
     * errorCode is sent only for a rejection; with applied true and errorCode "x", error goes out
     * as null and result is ACK_APPLIED.
     */
    open suspend fun ack(deviceId: Int, configVersion: Int, uploadEnabled: Boolean, applied: Boolean, errorCode: String? = null): ApiCallResult<CellularUploadState> = io {
        api.ackDeviceCellularConfig(
            deviceId,
            CellularAckRequest(
                config_version = configVersion,
                upload_enabled = uploadEnabled,
                result = if (applied) ACK_APPLIED else ACK_REJECTED,
                error = errorCode.takeIf { !applied }
            ),
            owner
        ).toApiCallResult(MESSAGES)
            .await()
    }.map(CellularUploadState.Companion::from)

    /**
     * deviceId and version come straight from the raw state and are null when data.state is null,
     * while the state and package fields are built by their own from converters.
     */
    private fun settingsResult(data: CellularSettingsData): CellularSettingsResult = CellularSettingsResult(
        state = CellularUploadState.from(data.state),
        configPackage = CellularConfigPackage.from(data.`package`),
        deviceId = data.state?.device_id,
        version = data.state?.config_version
    )

    /**
     * Only the network call and await run on Dispatchers.IO; each map after io runs back on the
     * caller's context.
     */
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    private companion object {
        /**
         * These are the only two values ack puts in the result field, chosen by its applied flag.
         */
        const val ACK_APPLIED = "applied"
        const val ACK_REJECTED = "rejected"
        val MESSAGES = ApiFailureMessages("")
    }
}
