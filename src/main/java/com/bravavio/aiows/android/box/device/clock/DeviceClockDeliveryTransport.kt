/*
 * Sends one device clock context to the refresh service for a captured account epoch. If that
 * epoch is no longer valid, it refuses locally with Unauthorized and makes no request. The
 * onAttempt callback fires only when a real request is about to go out, so callers can tell
 * network use apart from a local refusal.
 */
package com.bravavio.aiows.android.box.device.clock

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiCallResult
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiFailureMessages
import com.bravavio.aiows.android.common.network.bean.DeviceClockSyncAck
import com.bravavio.aiows.android.common.network.toApiCallResult
import kotlinx.coroutines.rx3.await

internal class DeviceClockDeliveryTransport(
    private val gate: AccountEpochGate,
    private val account: AccountEpochToken,
    private val token: String,
    private val onAttempt: () -> Unit
) : DeviceClockTransport {
    override suspend fun send(context: DeviceClockContext): ApiCallResult<DeviceClockSyncAck> {
        if (!gate.isTokenValid(account)) return ApiCallResult.Unauthorized
        onAttempt()
        return ApiClient.refreshService.reportDeviceClockSync(context.identity.deviceId, "Bearer $token", context.request).toApiCallResult(ApiFailureMessages("")).await()
    }
}
