/*
 * A tap on continue on the login screen is saved as consent only after several checks pass. The
 * activity must be alive, focused and resumed, and the legal text view must exist and be fully on
 * screen. The consent is then written through MainPrivacyConsentStore and status sync is
 * signalled. A failed write shows a toast, and a successful one may start EMAS monitoring when the
 * device is idle.
 */
package com.bravavio.aiows.android.common.privacy

import android.content.Context
import android.graphics.Rect
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.common.utils.ToastHelper

/** Records privacy consent only while the login legal text is fully visible, then starts EMAS monitoring if diagnostics are allowed and nothing is busy. */
internal object MainPrivacyConsentUi {
    fun recordVisibleLoginContinue(
        activity: FirebaseLoginActivity,
        source: MainPrivacyConsent.Source
    ) {
        if (
            activity.isFinishing ||
            activity.isDestroyed ||
            !activity.hasWindowFocus() ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return

        val legal = activity.findViewById<TextView>(R.id.authLegalText)
            ?: return
        if (!legal.isShown) return
        val globalVisible = Rect()
        // getGlobalVisibleRect returns false when nothing is visible, and a smaller width or
        // height means the view is clipped; for example, a 300px-tall text with only 200px on
        // screen returns here.
        if (!legal.getGlobalVisibleRect(globalVisible) || globalVisible.width() < legal.width || globalVisible.height() < legal.height) return

        val context: Context = activity
        val wrote = MainPrivacyConsentStore.get(context)
            .accept(source)
        // The signal is sent whether or not the write succeeded.
        ClientStatusSync.signal()
        if (!wrote) {
            ToastHelper.showMessage(context, context.getString(R.string.main_privacy_save_failed), 2_500L)
        }
        // Monitoring needs a saved consent first, and because of short-circuit order
        // ensureDiagnostics runs before idle() is checked.
        if (wrote && MainPrivacyConsentStore.ensureDiagnostics(context) && idle()) {
            HeraApp.getInstance().initEmasMonitor()
        }
    }

    /**
     * A missing BLE manager counts as idle, because a null result is not equal to true.
     */
    private fun idle(): Boolean =
        !PhoneRecordingService.isRecordingActive() &&
            BleDeviceManager.peekInstance()?.isDeviceBusy() != true
}
