/*
 * Runs the screen that binds a phone number to the current account: the user picks a region, types
 * a number, passes a captcha to get an SMS code, then confirms the code. The send path goes
 * normalizeAndEcho, then a check against the already-bound number, then
 * sendBindPhoneOtpWithCaptcha, which calls session.onSent on success. The confirm path checks the
 * code length and session.target, then calls verifyBindPhoneCode. The session comes from a
 * ViewModel and holds the number the code was sent to and the cooldown; the sending flag and the
 * countdown ticker both govern how renderSendButton draws. Every validation and server failure
 * goes through handleOtpError, which maps an error code to a message, a field focus or a state
 * reset.
 */
package com.bravavio.aiows.android.auth.view

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.otp.OtpCountdownTicker
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpResendWindow
import com.bravavio.aiows.android.auth.otp.OtpSendSession
import com.bravavio.aiows.android.auth.otp.OtpSendSessionViewModel
import com.bravavio.aiows.android.auth.phone.CountryCode
import com.bravavio.aiows.android.auth.phone.CountryCodePicker
import com.bravavio.aiows.android.auth.phone.PhoneRegions
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityBindPhoneBinding
import kotlinx.coroutines.launch

/**
 * Modal: bind a new phone number to the current account.
 */
class BindPhoneActivity : BaseActivity() {

    companion object {
        private const val TAG = "BindPhoneActivity"

        /**
         * Callers can start this screen with this request code; the screen calls
         * setResult(RESULT_OK) only after a successful verification.
         */
        const val REQUEST_CODE_BIND_PHONE = 256
        const val EXTRA_CURRENT_PHONE = "extra_current_phone"

        fun newIntent(
            from: BaseActivity,
            currentPhone: String?
        ): android.content.Intent {
            return android.content.Intent(from, BindPhoneActivity::class.java).apply {
                // A null or blank phone is left out of the intent, so onCreate reads null and the
                // screen shows the "bind" title rather than the "change" title.
                if (!currentPhone.isNullOrBlank()) {
                    putExtra(EXTRA_CURRENT_PHONE, currentPhone)
                }
            }
        }
    }

    private lateinit var binding: ActivityBindPhoneBinding
    private lateinit var authManager: HybridAuthManager
    /**
     * Null means no number is bound yet; it picks the title and the success message, and drives
     * the same-number check.
     */
    private var currentBoundPhone: String? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * True from the start of a send until the captcha fails or the server call returns. While it
     * is true, renderSendButton returns early, so the ticker cannot overwrite the loading label.
     */
    private var sending = false

    /**
     * The lookup is lazy, so it runs on first use inside onCreate rather than while the activity
     * is being built. The target and cooldown live in the ViewModel's session.
     */
    private val session: OtpSendSession by lazy {
        ViewModelProvider(this)[OtpSendSessionViewModel::class.java].session
    }
    /**
     * Each tick redraws the send button; the guard skips drawing once the activity is finishing or
     * destroyed.
     */
    private val countdownTicker = OtpCountdownTicker { if (!isFinishing && !isDestroyed) renderSendButton() }

    private var selectedRegion: CountryCode = PhoneRegions.default()
    /**
     * Kept so a second tap while the picker is open is ignored, and so onDestroy can dismiss the
     * picker.
     */
    private var countryDialog: com.bravavio.aiows.android.common.dialog.FigDialog? = null

    /** True when the number equals the currently bound one, compared by digits only. */
    private fun isCurrentBoundPhone(phoneE164: String): Boolean {
        // Both sides keep digits only. A bound "+1 (415) 555-0100" becomes "14155550100", which
        // matches "+14155550100". With nothing bound, bound is empty and the method returns false
        // for any input.
        val bound = currentBoundPhone?.filter { it.isDigit() } ?: ""
        return bound.isNotEmpty() && bound == phoneE164.filter { it.isDigit() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBindPhoneBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The layout paddings are read once, before the listener runs, so each insets pass adds to
        // these base values instead of adding again to padding already raised.
        val headerTopPadding = binding.toolbar.paddingTop
        val contentBottomPadding = binding.contentScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            binding.toolbar.updatePadding(top = headerTopPadding + systemBars.top)
            // The larger of keyboard and system bar height is used. For example, with a 48 px
            // navigation bar and an 800 px keyboard, 800 is added, so the content stays above the
            // keyboard without counting the bar twice.
            binding.contentScroll.updatePadding(
                bottom = contentBottomPadding + maxOf(ime.bottom, systemBars.bottom)
            )
            // The insets are returned unchanged, so child views still receive them.
            insets
        }

        authManager = HybridAuthManager.getInstance(this)
        // A blank extra is stored as null, which matches how newIntent leaves blank values out.
        currentBoundPhone = intent.getStringExtra(EXTRA_CURRENT_PHONE)?.takeIf { it.isNotBlank() }

        setupHeader()
        setupListeners()
    }

    private fun setupHeader() {
        binding.backBtn.setOnClickListener { finish() }

        // Decide which title to show based on whether we already have a phone.
        val isChange = !currentBoundPhone.isNullOrBlank()
        binding.titleText.setText(
            if (isChange) R.string.bind_phone_title_change else R.string.bind_phone_title_bind
        )
        if (isChange) {
            binding.currentPhoneText.visibility = android.view.View.VISIBLE
            // The current number is shown through LogRedact.phone, not in full.
            binding.currentPhoneText.text = getString(
                R.string.bind_phone_current_phone_fmt,
                LogRedact.phone(currentBoundPhone)
            )
        }
    }

    private fun setupListeners() {
        // The last remembered region replaces the default before the first render.
        selectedRegion = CountryCodePicker.remembered()
        renderCountryCode()
        ClickEffectUtils.playClickEffect90(binding.countryCodeButton)
        binding.countryCodeButton.setOnClickListener {
            // Re-entry guard: a fast double-tap would otherwise stack two pickers.
            if (countryDialog?.isShowing == true) return@setOnClickListener
            // Changing region changes the normalized target, so handlePhoneInputChanged runs
            // again. It clears a code sent to the old target and re-checks the cooldown.
            countryDialog = CountryCodePicker.show(this, selectedRegion) { picked ->
                selectedRegion = picked
                renderCountryCode()
                handlePhoneInputChanged()
            }
        }

        ClickEffectUtils.playClickEffect90(binding.sendSmsOtpButton)
        binding.sendSmsOtpButton.setOnClickListener {
            // normalizeAndEcho reports its own validation errors; a null result just stops the
            // click.
            val phone = normalizeAndEcho() ?: return@setOnClickListener
            // Sending to the number that is already bound is rejected on the device, before any
            // captcha is shown.
            if (isCurrentBoundPhone(phone)) {
                showError(getString(R.string.bind_phone_error_same_as_current))
                return@setOnClickListener
            }
            sendBindPhoneOtpWithCaptcha(phone)
        }

        ClickEffectUtils.playClickEffect90(binding.confirmButton)
        binding.confirmButton.setOnClickListener {
            val code = binding.smsOtpInput.text.toString().trim()
            // Confirmation uses the number the code was sent to (session.target), not the text
            // currently in the field.
            val target = session.target
            if (!target.isNullOrBlank()) {
                // The code must be exactly 6 characters after trimming; shorter or longer input is
                // reported as an invalid code.
                if (code.length != 6) {
                    handleOtpError(OtpError("validation/invalid-code"))
                    return@setOnClickListener
                }
                verifyBindPhoneCode(target, code)
            } else {
                handleOtpError(OtpError("validation/missing-phone"))
            }
        }

        binding.smsOtpInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                updateConfirmButtonEnabled()
            }
        })

        binding.phoneInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                handlePhoneInputChanged()
            }
        })

        // Sets the initial state of both buttons after all listeners are attached.
        updateConfirmButtonEnabled()
        renderSendButton()
    }

    /**
     * The E.164 number currently in the phone field, or null when it doesn't normalize.
     * Used as the cooldown / invalidation key — the same identity the OTP is sent to.
     */
    private fun currentPhoneTarget(): String? {
        // Null text becomes an empty string. normalize returns null for input that cannot be
        // normalized in the selected region.
        val raw = binding.phoneInput.text?.toString()?.trim().orEmpty()
        return PhoneRegions.normalize(raw, selectedRegion)
    }

    private fun updateConfirmButtonEnabled() {
        // Only the length is checked here; the content of the code is not.
        val isValidCode = binding.smsOtpInput.text?.length == 6
        // Editing the number after a send makes the field differ from the session target, so
        // confirm stays disabled until a code is sent to the new number.
        val isCurrentTarget = session.isCurrentTarget(currentPhoneTarget())
        binding.confirmButton.isEnabled = isValidCode && isCurrentTarget
    }

    /** Respond to phone-field edits: stale code invalidation + re-render the send button. */
    private fun handlePhoneInputChanged() {
        // The code is cleared only after a send has happened and the field now names a different
        // number. Clearing fires the code watcher, which also recomputes the confirm button.
        if (session.target != null && !session.isCurrentTarget(currentPhoneTarget())) {
            binding.smsOtpInput.text?.clear()
        }
        updateConfirmButtonEnabled()
        renderSendButton()
    }

    /** Drive the send button: countdown while cooling down, else "Send"; left untouched while a send is in flight. */
    private fun renderSendButton() {
        // While a send is in flight, the button keeps its disabled loading state.
        if (sending) return
        val btn = binding.sendSmsOtpButton
        // The remaining cooldown is looked up for the number currently in the field, measured
        // against elapsedRealtime.
        val remaining = session.remainingMillisFor(currentPhoneTarget(), SystemClock.elapsedRealtime())
        // Each render reschedules the ticker with the remaining time. Its callback renders again,
        // so the label keeps updating while the cooldown runs.
        countdownTicker.scheduleFor(remaining)
        if (remaining > 0L) {
            btn.isEnabled = false
            btn.isClickable = false
            btn.text = getString(
                R.string.otp_resend_countdown_fmt,
                OtpResendWindow.ceilSeconds(remaining)
            )
        } else {
            // Any non-blank text enables sending; whether the number is valid is checked only on
            // click.
            val hasPhone = !binding.phoneInput.text?.toString()?.trim().isNullOrEmpty()
            btn.isEnabled = hasPhone
            btn.isClickable = hasPhone
            btn.text = getString(R.string.login_send_sms_otp)
        }
    }

    private fun renderCountryCode() {
        binding.countryCodeButton.text = selectedRegion.display
        // The accessibility label joins the picker dialog title with the shown region.
        binding.countryCodeButton.contentDescription = getString(
            R.string.login_country_item_fmt,
            getString(R.string.login_country_dialog_title),
            selectedRegion.display
        )
    }

    /** Exact regional resolution with last explicit region as fallback, then E.164 normalization. */
    private fun normalizeAndEcho(): String? {
        val raw = binding.phoneInput.text.toString().trim()
        if (raw.isEmpty()) {
            handleOtpError(OtpError("validation/missing-phone"))
            return null
        }
        // If the typed text points to a different region than the selected one, that region is
        // used and remembered for next time.
        val detected = PhoneRegions.detectRegion(raw)
        if (detected != null && detected.dialCode != selectedRegion.dialCode) {
            selectedRegion = detected
            CountryCodePicker.remember(detected)
            renderCountryCode()
        }
        val phone = PhoneRegions.normalize(raw, selectedRegion)
        if (phone == null) {
            handleOtpError(OtpError("validation/invalid-phone"))
            return null
        }
        // Clears the error highlight that handleOtpError sets on the phone field.
        binding.phoneInput.isActivated = false
        val local = PhoneRegions.localPart(phone, selectedRegion)
        // The field is rewritten only when its text differs from the local part, because setText
        // fires the phone watcher. The cursor is then moved to the end.
        if (local != raw) {
            binding.phoneInput.setText(local)
            binding.phoneInput.setSelection(local.length)
        }
        return phone
    }

    /**
     * Captcha-first send, then [HybridAuthManager.startBindPhoneAuthentication].
     */
    private fun sendBindPhoneOtpWithCaptcha(phoneE164: String) {
        Log.d(TAG, "sendBindPhoneOtpWithCaptcha phone=${LogRedact.phone(phoneE164)}")
        fadeOut(binding.errorText)
        // sending is set and the ticker cancelled before the loading label is drawn, so no tick
        // can repaint the button mid-send.
        sending = true
        countdownTicker.cancel()
        binding.sendSmsOtpButton.isEnabled = false
        binding.sendSmsOtpButton.text = getString(R.string.loading)

        lifecycleScope.launch {
            val captcha = CaptchaLauncher.show(this@BindPhoneActivity)
            val captchaValidate = captcha.getOrNull()
            // A failed captcha result and a blank token are both treated as a failed captcha.
            if (captcha.isFailure || captchaValidate.isNullOrBlank()) {
                val captchaError = captcha.exceptionOrNull()
                Log.w(TAG, "Captcha launch failed: ${captchaError?.javaClass?.simpleName}")
                sending = false
                renderSendButton()
                when {
                    // The user cancelling the captcha shows no message; the button has already
                    // been restored.
                    captcha.isFailure && captchaError is CaptchaLauncher.CaptchaCancelled -> Unit
                    captcha.isFailure && captchaError is CaptchaLauncher.CaptchaNotConfigured -> {
                        showError(getString(R.string.otp_error_captcha_unavailable))
                    }
                    else -> {
                        // Every other case, including a success with a blank token, is reported as
                        // captcha/verify-failed, carrying the exception message when there is one.
                        val cause = if (captcha.isFailure) captchaError else null
                        handleOtpError(
                            OtpError("captcha/verify-failed", message = cause?.message),
                            R.string.otp_error_captcha_failed
                        )
                    }
                }
                return@launch
            }

            val result = authManager.startBindPhoneAuthentication(phoneE164, captchaValidate)
            // sending is cleared before either branch, so renderSendButton can draw again.
            sending = false

            if (result.isSuccess) {
                Log.d(TAG, "bind-phone OTP sent to ${LogRedact.phone(phoneE164)}")
                // onSent records the target and send time. It must run before the two refreshes
                // below so they see the new target and cooldown.
                session.onSent(phoneE164, SystemClock.elapsedRealtime())
                updateConfirmButtonEnabled()
                binding.smsOtpInput.requestFocus()
                renderSendButton()
                ToastHelper.showMessage(
                    this@BindPhoneActivity,
                    getString(R.string.bind_phone_sent_success),
                    1500L
                )
            } else {
                val error = result.exceptionOrNull()
                Log.e(TAG, "Failed to send bind-phone OTP", error)
                renderSendButton()
                handleOtpError(
                    OtpErrorMapper.fromThrowable(error),
                    R.string.otp_error_sms_send_failed
                )
            }
        }
    }

    private fun verifyBindPhoneCode(phoneE164: String, code: String) {
        Log.d(TAG, "verifyBindPhoneCode phone=${LogRedact.phone(phoneE164)} codeLen=${code.length}")
        fadeOut(binding.errorText)
        // The confirm button is disabled while verifying. On failure its label is restored and its
        // enabled state is recomputed.
        binding.confirmButton.isEnabled = false
        binding.confirmButton.text = getString(R.string.loading)

        lifecycleScope.launch {
            val result = authManager.verifyBindPhone(phoneE164, code)
            if (result.isSuccess) {
                Log.i(TAG, "bind-phone verification successful")
                val successMessage = if (!currentBoundPhone.isNullOrBlank())
                    R.string.bind_phone_success_change else R.string.bind_phone_success_bind
                ToastHelper.showMessage(this@BindPhoneActivity, getString(successMessage), 1500L)
                // The result is set before the deferred finish, so the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK)
                // finish is delayed by 800 ms. The isFinishing check skips it if the screen is
                // already closing, and onDestroy removes the pending callback.
                handler.postDelayed({
                    if (!isFinishing) finish()
                }, 800L)
            } else {
                val error = result.exceptionOrNull()
                Log.e(TAG, "bind-phone verification failed", error)
                binding.confirmButton.text = getString(R.string.bind_phone_confirm_button)
                updateConfirmButtonEnabled()
                handleOtpError(
                    OtpErrorMapper.fromThrowable(error),
                    R.string.otp_error_verify_failed
                )
            }
        }
    }

    /**
     * fallbackRes is used only by the else branch, when the error has no non-blank message.
     */
    private fun handleOtpError(error: OtpError, fallbackRes: Int = R.string.otp_error_verify_failed) {
        Log.w(TAG, "handleOtpError code=${error.code} field=${error.field}")
        when (error.code) {
            "validation/missing-phone" -> {
                showError(getString(R.string.otp_error_missing_phone))
                // isActivated marks the phone field as in error; normalizeAndEcho clears it after
                // a successful normalization.
                binding.phoneInput.isActivated = true
                binding.phoneInput.requestFocus()
            }
            "validation/invalid-phone" -> {
                showError(getString(R.string.otp_error_invalid_phone))
                binding.phoneInput.isActivated = true
                binding.phoneInput.requestFocus()
            }
            "validation/missing-code" -> {
                showError(getString(R.string.otp_error_missing_code))
                binding.smsOtpInput.requestFocus()
            }
            "validation/invalid-code" -> {
                showError(getString(R.string.otp_error_invalid_code))
                binding.smsOtpInput.requestFocus()
            }
            "otp/invalid", "otp/not-found" -> {
                showError(getString(R.string.otp_error_expired))
                // After an expired or unknown code, the send button is redrawn so the user can ask
                // for a new one.
                sending = false
                renderSendButton()
            }
            "otp/max-attempts" -> {
                showError(getString(R.string.otp_error_max_attempts))
                // Too many attempts starts a cooldown from now, so the redraw shows the countdown
                // instead of "Send".
                session.startCooldown(SystemClock.elapsedRealtime())
                renderSendButton()
            }
            "captcha/verify-failed" -> showError(getString(R.string.otp_error_captcha_failed))
            "captcha/missing-param" -> showError(getString(R.string.otp_error_captcha_required))
            "phone/already-bound-self" -> {
                ToastHelper.showMessage(this, getString(R.string.otp_error_phone_bound_self), 2000L)
                // The screen closes without RESULT_OK, because the number is already on this
                // account.
                finish()
            }
            "phone/already-bound-other-user" -> {
                // The code is cleared and focus moves to the phone field, so the user can enter
                // another number after closing the dialog.
                binding.smsOtpInput.text?.clear()
                binding.phoneInput.requestFocus()
                showBlockingDialog(getString(R.string.otp_error_phone_bound_other))
                sending = false
                renderSendButton()
            }
            "phone/same-as-current-bound" -> {
                ToastHelper.showMessage(this, getString(R.string.bind_phone_error_same_as_current), 2000L)
            }
            "sms/rate-limited" -> showError(getString(R.string.otp_error_rate_limited))
            "sms/rate-limit-unavailable" -> showError(getString(R.string.otp_error_service_unavailable))
            "sms/network-error" -> showError(getString(R.string.otp_error_sms_network))
            "sms/send-failed" -> showError(getString(R.string.otp_error_sms_send_failed))
            "sms/unsupported-region" -> showError(getString(R.string.otp_error_unsupported_region_bind))
            "identity/query-failed" -> showError(getString(R.string.otp_error_service_unavailable))
            "client/server-error" -> showError(getString(R.string.otp_error_server))
            "client/network" -> {
                val message = error.message
                // A timeout is told apart from other network errors only by the word "timeout" in
                // the message, ignoring case.
                if (message != null && message.contains("timeout", ignoreCase = true)) {
                    showError(getString(R.string.error_timeout))
                } else {
                    showError(getString(R.string.error_network))
                }
            }
            else -> {
                showError(error.message?.takeIf { it.isNotBlank() } ?: getString(fallbackRes))
            }
        }
    }

    // MARK: - Helpers

    /** Blocking modal for irrecoverable conflicts (e.g. phone owned by another account). */
    private fun showBlockingDialog(message: String) {
        // No dialog is shown on an activity that is finishing or destroyed.
        if (isFinishing || isDestroyed) return
        com.bravavio.aiows.android.common.dialog.FigDialog.Builder(this)
            .setTitle(R.string.recording_notice_title)
            .setMessage(message)
            .setPrimaryAction(R.string.ok)
            .show()
    }

    private fun fadeOut(view: android.view.View, duration: Long = 180L) {
        // A view that is already GONE is left as is.
        if (view.visibility == android.view.View.GONE) return
        // A running fade is cancelled first, so two animations do not run at once.
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(duration).withEndAction {
            view.visibility = android.view.View.GONE
            // Alpha is reset after hiding, so the view is fully opaque the next time it becomes
            // visible.
            view.alpha = 1f
        }.start()
    }

    private fun showError(message: String) {
        ToastHelper.showError(this, message)
        Log.w(TAG, "showError: $message")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The picker, ticker and delayed finish are all released here, so none of them acts on a
        // destroyed activity.
        countryDialog?.dismiss()
        countryDialog = null
        countdownTicker.cancel()
        handler.removeCallbacksAndMessages(null)
    }
}
