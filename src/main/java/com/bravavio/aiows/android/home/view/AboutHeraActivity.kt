/*
 * Shows the about screen with the version label, back and update-check buttons, and a diagnostics
 * section hidden until rapid taps on the version unlock it. The unlocked flag survives recreation
 * through the saved-state bundle and gates both rendering and the diagnostics action sheet. That
 * sheet opens upload status, a cache-clear confirmation or a notification-alert status dialog.
 * Only one dialog is held at a time, and notificationStatusShowing marks whether it is the alert
 * dialog so onResume can refresh its text. Every lifecycle override wraps its super call in the
 * matching ActivityInjector pre and post hooks.
 */
package com.bravavio.aiows.android.home.view

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.notification.NotificationAlertHelper
import com.bravavio.aiows.android.common.utils.OemBatteryGuide
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityAboutHeraBinding
import com.bravavio.aiows.android.upgrade.AppUpgradeManager
import com.bravavio.aiows.android.upload.UploadStatusActivity

class AboutHeraActivity : BaseActivity() {

    private lateinit var binding: ActivityAboutHeraBinding
    /**
     * Length of the current run of quick taps on the version label; restarts at 1 after a gap
     * longer than VERSION_TAP_WINDOW_MS.
     */
    private var versionTapCount = 0
    /**
     * elapsedRealtime of the previous version tap, compared with each new tap's time.
     */
    private var lastVersionTapAt = 0L
    private var diagnosticsUnlocked = false
    /**
     * The one dialog this screen holds; it is dismissed before a replacement is built and again in
     * onDestroy.
     */
    private var diagnosticDialog: FigDialog? = null
    /**
     * True only while diagnosticDialog is the alert-status dialog, so renderDiagnostics rewrites
     * that dialog's message and leaves the cache-clear dialog alone.
     */
    private var notificationStatusShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        binding = ActivityAboutHeraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Original paddings are captured once so each insets pass adds system bar sizes to them,
        // instead of stacking onto padding from earlier passes.
        val toolbarTop = binding.toolbar.paddingTop
        val settingsBottom = binding.settingsScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = toolbarTop + systemBars.top)
            binding.settingsScroll.updatePadding(bottom = settingsBottom + systemBars.bottom)
            insets
        }

        // A null bundle or a missing key reads as false, so a fresh launch starts with diagnostics
        // hidden.
        diagnosticsUnlocked = savedInstanceState?.getBoolean(STATE_DIAGNOSTICS_UNLOCKED) == true
        initViews()
        renderDiagnostics()
        ActivityInjector.onActivityPostCreated(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_DIAGNOSTICS_UNLOCKED, diagnosticsUnlocked)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        // Refreshes the alert status each time the screen returns, e.g. after the user changes
        // notification settings from the alert dialog.
        if (::binding.isInitialized) renderDiagnostics()
        ActivityInjector.onActivityPostResumed(this)
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        diagnosticDialog?.dismiss()
        diagnosticDialog = null
        super.onDestroy()
        ActivityInjector.onActivityPostDestroyed(this)
    }

    private fun alertStatus(): String = getString(
        when (NotificationAlertHelper.access(this)) {
            NotificationAlertHelper.Access.ALLOWED -> R.string.parity_management_alerts_allowed
            NotificationAlertHelper.Access.APP_DISABLED -> R.string.parity_management_alerts_app_off
            NotificationAlertHelper.Access.CHANNEL_DISABLED -> R.string.parity_management_alerts_channel_off
        }
    )

    /**
     * While locked, the section is set to GONE and nothing else runs; once unlocked, the status
     * line reads the upload-alerts label, ": " and the current access state.
     */
    private fun renderDiagnostics() {
        binding.diagnosticsSection.visibility =
            if (diagnosticsUnlocked) android.view.View.VISIBLE else android.view.View.GONE
        if (!diagnosticsUnlocked) return
        binding.diagnosticsStatus.text = getString(R.string.parity_management_upload_alerts) +
            ": " + alertStatus()
        // Only a showing dialog that is the alert dialog gets its message replaced.
        diagnosticDialog?.takeIf { it.isShowing && notificationStatusShowing }
            ?.updateMessage(alertStatus())
    }

    private fun showDiagnostics() {
        // Clicks on the diagnostics entry before unlocking do nothing.
        if (!diagnosticsUnlocked) return
        FigActionSheet.show(
            this,
            titleRes = R.string.parity_management_diagnostics,
            actions = listOf(
                FigActionSheet.Action(
                    labelRes = R.string.parity_management_uploads,
                    iconRes = R.drawable.ic_fig_recording_menu_multi,
                ) {
                    startActivity(Intent(this, UploadStatusActivity::class.java))
                },
                FigActionSheet.Action(
                    labelRes = R.string.parity_management_clear_cache,
                    iconRes = R.drawable.ic_fig_import_refresh,
                ) { confirmClearDisplayCache() },
                FigActionSheet.Action(
                    labelRes = R.string.parity_management_upload_alerts,
                    iconRes = R.drawable.ic_fig_recording_menu_multi,
                ) { showNotificationStatus() },
            ),
        )
    }

    private fun confirmClearDisplayCache() {
        // Clears the alert flag first so renderDiagnostics stops treating the held dialog as the
        // alert dialog.
        notificationStatusShowing = false
        val gate = AccountEpochGates.get(this)
        val snapshot = gate.snapshot()
        // If there is no owner fingerprint, or capture gives null, the method returns before any
        // dialog is built, and the previously held dialog stays open.
        val epochToken = snapshot.ownerFingerprint?.let { gate.capture(it) } ?: return
        diagnosticDialog?.dismiss()
        diagnosticDialog = FigDialog.Builder(this)
            .setTitle(R.string.parity_management_clear_cache)
            .setMessage(R.string.parity_management_clear_cache_body)
            .setSecondaryAction(android.R.string.cancel)
            .setPrimaryAction(R.string.parity_management_clear) {
                // Only clear if the account captured when the dialog opened is still current.
                val cleared = gate.isTokenValid(epochToken) &&
                    runCatching { DisplayCacheMaintenance.clear() }.isSuccess
                // The failure toast covers both a stale token and an exception thrown by clear;
                // because && short-circuits, clear never runs for a stale token.
                ToastHelper.showMessage(
                    this,
                    if (cleared) {
                        R.string.parity_management_cache_cleared
                    } else {
                        R.string.parity_management_cache_failed
                    },
                )
            }
            .show()
    }

    private fun showNotificationStatus() {
        // Set before building so that a later onResume pushes fresh status into this dialog.
        notificationStatusShowing = true
        diagnosticDialog?.dismiss()
        diagnosticDialog = FigDialog.Builder(this)
            .setTitle(R.string.parity_management_upload_alerts)
            .setMessage(alertStatus())
            .setSecondaryAction(android.R.string.cancel)
            .setPrimaryAction(R.string.parity_management_alerts_settings) {
                // A failure to launch the settings intent is caught and reported by toast.
                runCatching { startActivity(NotificationAlertHelper.settingsIntent(this)) }
                    .onFailure {
                        ToastHelper.showMessage(
                            this,
                            R.string.parity_management_alerts_settings_failed,
                        )
                    }
            }
            .show()
    }

    private fun initViews() {
        binding.backBtn.setOnClickListener { finish() }
        binding.diagnosticsEntry.setOnClickListener { showDiagnostics() }
        binding.tvVersion.text = "v4.4.3 (4040303)"
        binding.tvVersion.setOnClickListener {
            // With a 1,500 ms window and a threshold of 5, taps at 0, 900, 1,800, 2,600 and 3,400
            // ms each fall within 1,500 ms of the one before, so the fifth tap unlocks; a 2,000 ms
            // pause anywhere restarts the count at 1.
            val now = SystemClock.elapsedRealtime()
            // Rapid taps on the version label unlock the diagnostics section.
            versionTapCount = if (now - lastVersionTapAt <= VERSION_TAP_WINDOW_MS) {
                versionTapCount + 1
            } else 1
            lastVersionTapAt = now
            if (versionTapCount >= VERSION_TAP_THRESHOLD) {
                // Resetting the count means every later run of five quick taps reopens the sheet,
                // while the section itself stays unlocked.
                versionTapCount = 0
                diagnosticsUnlocked = true
                // Render runs before show so the section is visible and its status is filled in by
                // the time the sheet appears.
                renderDiagnostics()
                showDiagnostics()
            }
        }
        binding.btnCheckUpdate.setOnClickListener {
            AppUpgradeManager.checkManually(this)
        }
    }

    private fun openBatterySettings(context: android.content.Context, button: View) {
        OemBatteryGuide.openSettings(context)
    }

    companion object {
        private const val HIDE_RECORDING_KEEPALIVE = true
        private const val VERSION_TAP_WINDOW_MS = 1_500L
        private const val VERSION_TAP_THRESHOLD = 5
        private const val STATE_DIAGNOSTICS_UNLOCKED = "diagnostics_unlocked"
    }

    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this)
        super.onPause()
        ActivityInjector.onActivityPostPaused(this)

    }

    override fun onRestart() {
        ActivityInjector.onActivityPreRestarted(this)
        super.onRestart()
        ActivityInjector.onActivityPostRestarted(this)

    }

    override fun onStart() {
        ActivityInjector.onActivityPreStarted(this)
        super.onStart()
        ActivityInjector.onActivityPostStarted(this)

    }

    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        ActivityInjector.onActivityPostStopped(this)
    }
}
