/*
 * Suspends on AudioRecordActivity until the optional registration job settles, then acts only for
 * a still-valid owner token.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.utils.ToastHelper
import kotlinx.coroutines.Deferred
import java.util.concurrent.CancellationException

/**
 * 等待本地音源登记完成并校验 token，成功则跳转详情页，失败则提示加载失败。
 */
internal suspend fun AudioRecordActivity.jumpAfterLocalSourceRegistration(
    registration: Deferred<Boolean>?,
    gate: AccountEpochGate,
    owner: AccountEpochToken
) {
    // A null job counts as success. Cancellation is rethrown so the calling coroutine still stops,
    // and any other failure counts as not registered.
    val registered = try {
        registration?.await() ?: true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }
    // Checked after the await, so a token invalidated during the wait drops both the jump and the
    // toast.
    if (!gate.isTokenValid(owner)) return

    if (registered) {
        jumpToDetailAndFinish()
    } else {
        ToastHelper.showMessage(this, R.string.fig_recording_audio_load_failed)
    }
}
