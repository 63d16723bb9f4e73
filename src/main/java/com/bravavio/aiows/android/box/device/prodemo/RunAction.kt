package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.R

// FILE: RunAction.kt
// PURPOSE: Run a visible dialog action without letting raw transport failures
// cross away from the same dialog session that opened it.
// 除 Busy/Cancellation 外，session 漂移和普通异常共用确认结果。
// 任何分支都清理一次性扫描选择。
internal suspend fun ProHeadsetDialog.runAction(
    action: suspend () -> Unit,
    progress: Int,
) {
    // Busy failures clear scan results only when the action was a scan, so other actions keep
    // their shown list.
    try {
        action()
    } catch (error: ProDemoQueryBusyException) {
        if (progress == R.string.pro_headset_scanning) results = null
        message = R.string.pro_headset_busy
        failureDetail = error.diagnostic
    } catch (error: kotlinx.coroutines.TimeoutCancellationException) {
        showUnconfirmed()
        failureDetail = "BLE_TIMEOUT"
    } catch (error: kotlinx.coroutines.CancellationException) {
        throw error
    } catch (error: ProDeviceReplyException) {
        showUnconfirmed()
        failureDetail = error.diagnostic
    } catch (error: Exception) {
        showUnconfirmed()
        failureDetail = "BLE_UNCONFIRMED"
    } finally {
        // Runs on every branch, including rethrown cancellation, so a scan selection never
        // outlives one action.
        scanSelection = null
    }
    // An epoch change overrides any branch result, success included, and reports a lost link.
    if (transport.observationEpoch() != attachment) {
        showUnconfirmed()
        message = R.string.pro_headset_link
        failureDetail = null
    }
    // Skipped when the dialog was closed during the action.
    if (dialog != null) render(message, false)
}
