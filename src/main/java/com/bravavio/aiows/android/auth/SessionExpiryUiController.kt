/*
 * Shows a non-cancelable session-expiry dialog while the owner is resumed, polling every 250 ms
 * until the pending notice changes. attach runs the loop and calls show and dismiss, which share
 * the dialog fields. The dialog's action consumes the notice and then navigates, or during an OTA
 * only records that the user acknowledged it.
 */
package com.bravavio.aiows.android.auth

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class SessionExpiryUiController(
    private val activity: Activity,
    private val notices: StateFlow<SessionExpiryNotice?>,
    private val snapshot: () -> SessionExpiryUiSnapshot,
    private val isTop: () -> Boolean,
    private val otaActive: () -> Boolean,
    private val consume: (SessionExpiryNotice) -> Unit,
    private val navigate: (SessionExpiryNotice) -> Unit,
) {
    private var dialog: FigDialog? = null
    private var displayed: SessionExpiryNotice? = null
    /**
     * Set when the user confirms the OTA-variant dialog, so that dialog is not shown again for the
     * same notice; it is reset for each new notice.
     */
    private var otaNoticeAcknowledged = false
    /**
     * True while the shown dialog is the OTA variant, so the loop can replace it once the OTA
     * ends.
     */
    private var waitingForOta = false

    fun attach(owner: LifecycleOwner) {
        owner.lifecycleScope.launch {
            // Leaving RESUMED cancels this block and the finally dismisses the dialog; on resume,
            // collection restarts from the current value.
            owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                try {
                    notices.collectLatest { notice ->
                        dismiss()
                        otaNoticeAcknowledged = false
                        if (notice == null) return@collectLatest
                        // Polls while this notice is still the pending one; a consume or a newer
                        // publish ends the loop.
                        while (notices.value == notice) {
                            val current = snapshot()
                            // When credentials are unreadable, the loop hides the dialog and
                            // retries after a second rather than judging the notice.
                            if (!current.credentialsReadable) {
                                dismiss()
                                delay(1_000)
                                continue
                            }
                            // A notice the current session no longer accepts is dropped without
                            // showing anything.
                            if (!current.accepts(notice)) {
                                consume(notice); break
                            }
                            if (isTop() && !activity.isFinishing && !activity.isDestroyed) {
                                val ota = otaActive()
                                // Example: if an OTA is running and already acknowledged, no
                                // dialog is shown; once the OTA stops, ota is false and the
                                // sign-in dialog appears.
                                if (
                                    dialog == null && (!ota || !otaNoticeAcknowledged) &&
                                    activity.window.decorView.hasWindowFocus()
                                ) {
                                    show(notice, ota)
                                } else if (dialog != null && waitingForOta && !ota) {
                                    dismiss()
                                    show(notice, false)
                                }
                            }
                            delay(250)
                        }
                    }
                } finally {
                    dismiss()
                }
            }
        }
    }

    private fun show(notice: SessionExpiryNotice, busy: Boolean) {
        displayed = notice
        waitingForOta = busy
        val instance = FigDialog.Builder(activity)
            .setTitle(R.string.auth_session_invalid_title)
            .setMessage(
                if (busy) {
                    R.string.auth_session_invalid_ota
                } else {
                    R.string.auth_session_invalid_message
                },
            )
            .setCancelable(false)
            .setPrimaryAction(
                if (busy) {
                    R.string.confirm
                } else {
                    R.string.auth_session_sign_in
                },
                dismissPolicy = FigDialog.DismissPolicy.BEFORE_ACTION,
            ) {
                // Rechecks the notice on tap, since it may have been replaced or rejected while
                // the dialog was open.
                if (notices.value == notice && snapshot().accepts(notice)) {
                    if (!otaActive()) {
                        consume(notice)
                        navigate(notice)
                    } else {
                        otaNoticeAcknowledged = true
                    }
                }
            }
            .build()
        dialog = instance
        instance.setOnDismissListener {
            // The identity check stops a late dismiss from an older dialog from clearing a newer
            // dialog's reference.
            if (dialog === instance) {
                dialog = null; displayed = null
            }
        }
        instance.show()
    }

    private fun dismiss() {
        displayed = null; dialog?.dismiss(); dialog = null
    }
}
