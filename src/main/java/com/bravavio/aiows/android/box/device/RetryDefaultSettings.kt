/*
 * Retries the pending default settings for one binding and shows a toast with the outcome; on
 * failure, the pending toast appears only if settings for that same binding are still pending.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ToastHelper

import java.util.concurrent.CancellationException

internal suspend fun DeviceSettingsActivity.retryDefaultSettings(expected: DeviceBindingState) {
    try {
        bleDeviceManager.retryPendingDefaultSettings(expected)
        ToastHelper.showMessage(this, R.string.mr20_default_settings_confirmed)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Only report "pending" when the still-pending settings belong to the same binding.
        val pending = bleDeviceManager.pendingDefaultVad()
        if (pending != null &&
            pending.userId == expected.userId &&
            pending.deviceId == expected.deviceId &&
            pending.bindOperationId == expected.bindOperationId
        ) {
            ToastHelper.showMessage(this, R.string.mr20_default_settings_pending)
        }
    } finally {
        // Runs after success, failure and cancellation alike, then re-renders so the view shows
        // the cleared flag.
        defaultSettingsBusy = false
        renderRecordingMode()
    }
}
