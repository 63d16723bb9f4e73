/*
 * Builds the privacy and legal settings screen. Each button opens its own dialog or page. The
 * diagnostics line is rendered from DiagnosticsControlUi on every resume and after that dialog
 * calls back. The usage-statistics switch writes its preference directly.
 */
package com.bravavio.aiows.android.home.view

import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.privacy.DiagnosticsControlUi
import com.bravavio.aiows.android.common.utils.PrivacyPolicy
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.databinding.ActivityPrivacyLegalBinding
import com.bravavio.aiows.android.voiceprint.VoiceprintConsentGate

/**
 * Privacy & legal, opened from app settings: the privacy policy, the AI data-use consent, the
 * diagnostics control with its current state, the voiceprint consent and the usage-statistics
 * switch.
 */
class PrivacyLegalActivity : BaseActivity() {

    private lateinit var binding: ActivityPrivacyLegalBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrivacyLegalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Base paddings are captured once, so each inset dispatch adds the bars to the original
        // values instead of piling onto earlier ones.
        val top = binding.toolbar.paddingTop
        val bottom = binding.settingsScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = top + insets.top)
            binding.settingsScroll.updatePadding(bottom = bottom + insets.bottom)
            // The insets are returned unconsumed so child views still receive them.
            windowInsets
        }
        ViewCompat.requestApplyInsets(binding.main)
        binding.backBtn.setOnClickListener { finish() }
        binding.btnPrivacyPolicy.setOnClickListener { PrivacyPolicy.open(this) }
        binding.btnAiDataUsage.setOnClickListener {
            AiConsentGate.showForReview(this, onWithdrawRequested = { AiConsentGate.withdraw(this) })
        }
        binding.btnDiagnosticsControl.setOnClickListener {
            DiagnosticsControlUi.show(this) { renderDiagnostics() }
        }
        binding.btnVoiceprintConsent.setOnClickListener { VoiceprintConsentGate.showForReview(this) }
        // The saved value is applied before the listener is attached, so setting it does not write
        // the preference or report an opt-out.
        binding.switchUsageStats.isChecked = SharedPreferencesUtil.isUsageStatsEnabled
        binding.switchUsageStats.setOnCheckedChangeListener { _, checked ->
            SharedPreferencesUtil.isUsageStatsEnabled = checked
            // Only switching off notifies telemetry; switching on just stores the flag.
            if (!checked) TelemetryReporter.onOptOut()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on each resume so a change made on another screen shows when the user returns.
        renderDiagnostics()
    }

    private fun renderDiagnostics() {
        binding.tvDiagnosticsState.text = DiagnosticsControlUi.statusText(this)
    }
}
