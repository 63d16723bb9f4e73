/*
 * Shows the first-install welcome screen. On Continue, it records on an IO thread that the welcome
 * was seen, then opens the login screen. The button is disabled and the navigating flag is set
 * before saving, so repeated taps start only one save. A failed or throwing save restores the
 * button and shows an error toast. Window insets keep the bottom actions clear of the system bars.
 */
package com.bravavio.aiows.android.startup.view

import android.content.Intent
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.utils.DeviceUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityFirstInstallWelcomeBinding
import com.bravavio.aiows.android.startup.FirstInstallWelcomeStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

class FirstInstallWelcomeActivity : BaseActivity() {
    private lateinit var binding: ActivityFirstInstallWelcomeBinding
    private var navigating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFirstInstallWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWindowInsets()
        binding.continueButton.setOnClickListener { onContinueClicked() }
    }

    private fun applyWindowInsets() {
        val baseBottomPadding = resources.getDimensionPixelSize(R.dimen.startup_welcome_button_margin_bottom)
        // This is 20 dp in pixels; for example, density 2.75 gives 55 px.
        val minimumVisualGap = (20 * resources.displayMetrics.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding takes the larger of the two values; for example, base 48 px versus bars 63
            // plus gap 55 gives 118 px.
            binding.bottomActions.updatePadding(
                bottom = max(baseBottomPadding, systemBars.bottom + minimumVisualGap),
            )
            insets
        }
    }

    private fun onContinueClicked() {
        if (navigating) return
        navigating = true
        binding.continueButton.isEnabled = false
        binding.continueButton.alpha = DISABLED_ALPHA
        lifecycleScope.launch {
            val saved = withContext(Dispatchers.IO) {
                // Any exception from the store counts as false, so it takes the retry path.
                runCatching { FirstInstallWelcomeStore.get(applicationContext).markSeen() }.getOrDefault(false)
            }
            // The activity may have ended while the save ran, so views and navigation are left
            // untouched.
            if (isFinishing || isDestroyed) return@launch
            if (saved) {
                goToAuth()
            } else {
                // Clearing the flag lets a later tap retry the save.
                navigating = false
                binding.continueButton.isEnabled = true
                binding.continueButton.alpha = 1f
                ToastHelper.showError(this@FirstInstallWelcomeActivity, R.string.first_install_welcome_save_failed)
            }
        }
    }

    private fun goToAuth() {
        val intent = Intent(this, FirebaseLoginActivity::class.java).apply {
            putExtra(EXTRA_DEVICE_ID, DeviceUtils.getStableDeviceId(this@FirstInstallWelcomeActivity))
            // CLEAR_TOP with SINGLE_TOP reuses a login activity already in the task instead of
            // stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(intent)
        // Finishing keeps Back from returning to the welcome screen.
        finish()
    }

    override val showRecordingMiniBar: Boolean
        get() = false

    companion object {
        private const val EXTRA_DEVICE_ID = "device_id"
        private const val DISABLED_ALPHA = 0.20f
    }
}
