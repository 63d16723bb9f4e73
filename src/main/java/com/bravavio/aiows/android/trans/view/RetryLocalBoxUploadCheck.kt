package com.bravavio.aiows.android.trans.view

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.FileSyncService
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.upload.LocalBoxUploadRetryPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-read the fresh local row under the current account token before retrying. An ownership or
 * identity change during the Room read makes retry impossible; never upload stale audio with stale
 * ownership metadata.
 */
internal suspend fun AudioPlayV3Activity.retryLocalBoxUploadCheck(
    gate: AccountEpochGate,
    acceptedToken: AccountEpochToken,
    acceptedFingerprint: String,
    requested: CardFileInfoEntity,
) {
    val fresh = withContext(Dispatchers.IO) {
        HeraLedgerDatabase.getInstance(applicationContext)
            .cardFileInfoEntityDao()
            .queryById(requested.id)
    }
    // These checks come after the suspended IO read, because the screen, account token or consent
    // may have changed while it ran.
    if (
        isFinishing ||
        isDestroyed ||
        !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
        !gate.isTokenValid(acceptedToken) ||
        !AiConsentGate.isAccepted()
    ) {
        return
    }
    // A row deleted in the meantime reads as null and counts as a different draft. So do a changed
    // file name or source device type.
    val stillSameDraft =
        fresh != null &&
            fresh.ownerFingerprint == acceptedFingerprint &&
            fresh.deviceFileKey == requested.deviceFileKey &&
            fresh.fileName == requested.fileName &&
            fresh.sourceDeviceType == requested.sourceDeviceType
    if (!stillSameDraft) {
        Toast.makeText(
            this,
            R.string.phone_ai_retry_failed,
            Toast.LENGTH_SHORT,
        ).show()
        return
    }
    if (!LocalBoxUploadRetryPolicy.canRetry(fresh, acceptedFingerprint)) {
        // Retry is no longer allowed; redraw the status from the fresh database row.
        renderBoxStatus(fresh, NetworkManager.getInstance(applicationContext).apiNetworkAvailable.value)
        return
    }
    try {
        FileSyncService.reUpLoadFileCard(
            this,
            "",
            DeviceFileSyncManager.DeviceFile(
                fileName = fresh.fileName,
                duration = fresh.duration,
                dir = "",
            ),
            fresh.id,
            fresh.deviceFileKey,
        )
        // Reached only when reUpLoadFileCard returned without throwing.
        Toast.makeText(
            this,
            R.string.box_retry_enqueued,
            Toast.LENGTH_SHORT,
        ).show()
    } catch (_: IllegalStateException) {
        // The service start was refused. Do not claim that work was queued.
        Toast.makeText(
            this,
            R.string.phone_ai_retry_failed,
            Toast.LENGTH_SHORT,
        ).show()
    }
}
