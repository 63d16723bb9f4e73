/*
 * Runs the phone SMS one-time-code login tab: the user picks a region and types a number, the
 * number is normalized to E.164, a captcha is solved, a code is sent, and the typed code is
 * verified against the number it was sent to. The sent target, the resend cooldown and the unsent
 * draft live in an activity-scoped view model, so they outlive this view. The send button is
 * redrawn from that session on every phone edit, ticker tick and send outcome. The verify button
 * only enables once a send succeeds for the number still in the box. Errors arrive as string codes
 * that one handler maps to messages and field highlights.
 */
package com.bravavio.aiows.android.auth.view

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.otp.OtpCountdownTicker
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpResendWindow
import com.bravavio.aiows.android.auth.otp.OtpSendSessionViewModel
import com.bravavio.aiows.android.auth.phone.CountryCode
import com.bravavio.aiows.android.auth.phone.CountryCodePicker
import com.bravavio.aiows.android.auth.phone.PhoneRegions
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentSmsLoginBinding
import com.bravavio.aiows.android.home.view.HomeActivity
import kotlinx.coroutines.launch

/** Phone SMS OTP login tab (used inside host FirebaseLoginActivity). */
class SmsLoginFragment : BaseFragment<FragmentSmsLoginBinding>() {
    override val consumeStatusBarInset: Boolean = false

    companion object {
        private const val TAG = "SmsLoginFragment"
        /**
         * Fixed key, so every recreation of this fragment within the same activity gets the same
         * phone session instance.
         */
        private const val VM_KEY_PHONE_OTP = "otp_send_session_phone"
    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentSmsLoginBinding =
        { inflater, container, _ -> FragmentSmsLoginBinding.inflate(inflater, container, false) }

    private lateinit var authManager: HybridAuthManager

    // Host-activity scoped so the cooldown and target binding survive view destruction.
    private val otpViewModel: OtpSendSessionViewModel by lazy {
        // Lazy, so the activity is only looked up on first use, which is restorePhoneInput inside
        // onViewCreated, after the fragment is attached.
        ViewModelProvider(requireActivity())
            .get(VM_KEY_PHONE_OTP, OtpSendSessionViewModel::class.java)
    }

    /**
     * Read through the view model on each access, so every method works on the one shared object
     * holding the sent target and cooldown.
     */
    private val session get() = otpViewModel.session

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each tick redraws the send button, and each redraw reschedules the ticker from the fresh
     * remaining time, which keeps the countdown label moving. The isAdded check stops a late tick
     * from touching views after detach.
     */
    private val countdownTicker = OtpCountdownTicker { if (isAdded) renderSendButton() }
    /**
     * True from tapping send until the captcha fails or the send returns. While set,
     * renderSendButton does nothing, so the "sending" label is not overwritten by the countdown.
     */
    private var sending = false
    /**
     * Starts at the default and is replaced by the remembered region, the region of the last sent
     * target, a picker choice or a region detected from typed input.
     */
    private var selectedRegion: CountryCode = PhoneRegions.default()
    /**
     * Kept so a second tap cannot open another picker and so the dialog can be dismissed with the
     * view.
     */
    private var countryDialog: FigDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        authManager = HybridAuthManager.getInstance(requireContext())
        // The region is set before restoring input because restorePhoneInput may switch it to the
        // target's region and uses it to strip the local part. The button label is drawn
        // afterwards, so it shows the final region.
        selectedRegion = CountryCodePicker.remembered()
        restorePhoneInput()
        renderCountryCode()

        ClickEffectUtils.playClickEffect90(mBinding.countryCodeButton)
        mBinding.countryCodeButton.setOnClickListener {
            if (countryDialog?.isShowing == true) return@setOnClickListener
            countryDialog = CountryCodePicker.show(requireActivity(), selectedRegion) { region ->
                selectedRegion = region
                renderCountryCode()
                // A new region changes what the same digits normalize to, so this reruns the same
                // checks as a typed edit.
                handlePhoneInputChanged()
            }
        }

        ClickEffectUtils.playClickEffect90(mBinding.sendSmsOtpButton)
        mBinding.sendSmsOtpButton.setOnClickListener {
            // normalizeAndEcho has already shown its own error when it returns null.
            val phone = normalizeAndEcho() ?: return@setOnClickListener
            // A number that normalizes can still be refused for login codes, and that case is
            // reported as an invalid phone.
            if (!PhoneRegions.canRequestLoginOtp(phone)) {
                handleOtpError(OtpError("validation/invalid-phone"))
                return@setOnClickListener
            }
            sendSmsOtpWithCaptcha(phone)
        }

        ClickEffectUtils.playClickEffect90(mBinding.verifySmsOtpButton)
        mBinding.verifySmsOtpButton.setOnClickListener {
            val code = mBinding.smsOtpInput.text.toString().trim()
            // Verification uses the number the code was sent to, not whatever is in the box now.
            val target = session.target
            if (target.isNullOrBlank()) {
                handleOtpError(OtpError("validation/missing-phone")); return@setOnClickListener
            }
            // Exactly six characters after trimming. The button enablement counts untrimmed
            // length, so this check also catches padded input.
            if (code.length != 6) {
                handleOtpError(OtpError("validation/invalid-code")); return@setOnClickListener
            }
            (activity as? FirebaseLoginActivity)
                ?.recordLegalContinue(com.bravavio.aiows.android.common.privacy.MainPrivacyConsent.Source.SMS_CONTINUE)
            verifySmsOtpCode(target, code)
        }

        mBinding.useEmailLogin.setOnClickListener {
            (activity as? FirebaseLoginActivity)?.openEmailLogin()
        }

        setupListeners()
    }

    private fun setupListeners() {
        // Edits to the code only affect whether verify can be pressed.
        mBinding.smsOtpInput.addTextChangedListener(afterTextChanged = {
            updateVerifyButtonEnabled()
        })
        mBinding.phoneInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { handlePhoneInputChanged() }
        })
        // The input restored earlier was set before these watchers existed, so both buttons are
        // drawn explicitly once. This also shows any cooldown still running in the session.
        updateVerifyButtonEnabled()
        renderSendButton()
    }

    /**
     * Restore phone input. A persisted [OtpSendSessionViewModel.getDraftRecipient]
     * (typed but never sent) takes priority; otherwise fall back to the last sent target.
     */
    private fun restorePhoneInput() {
        val draft = otpViewModel.draftRecipient
        // An empty draft counts as none. After the user clears the box, the last sent target is
        // restored instead.
        if (!draft.isNullOrEmpty()) {
            mBinding.phoneInput.setText(draft)
            return
        }
        session.target?.let { target ->
            PhoneRegions.detectRegion(target)?.let { selectedRegion = it }
            mBinding.phoneInput.setText(PhoneRegions.localPart(target, selectedRegion))
        }
    }

    /**
     * Null when the text is not a valid number for the selected region, and null never matches the
     * sent target.
     */
    private fun currentPhoneTarget(): String? =
        PhoneRegions.normalize(mBinding.phoneInput.text?.toString()?.trim().orEmpty(), selectedRegion)

    private fun updateVerifyButtonEnabled() {
        val hasCode = (mBinding.smsOtpInput.text?.toString()?.length ?: 0) == 6
        FirebaseLoginActivity.applyPrimaryButtonState(
            mBinding.verifySmsOtpButton,
            hasCode && session.isCurrentTarget(currentPhoneTarget())
        )
    }

    private fun handlePhoneInputChanged() {
        clearEmailAlternative()
        // Any edit (including clear-all) updates the draft; a changed target
        // also clears the entered code.
        otpViewModel.draftRecipient = mBinding.phoneInput.text?.toString()
        // The code is only cleared when one was sent and the box now points at a different number.
        if (session.target != null && !session.isCurrentTarget(currentPhoneTarget())) {
            mBinding.smsOtpInput.text?.clear()
        }
        updateVerifyButtonEnabled()
        renderSendButton()
    }

    private fun renderSendButton() {
        // While a send is in flight, the "sending" label stays as set by sendSmsOtpWithCaptcha.
        if (sending) return
        // The remaining time is asked for the number currently typed, measured on the monotonic
        // elapsed-realtime clock, so wall-clock changes don't shorten or extend it.
        val remaining = session.remainingMillisFor(
            currentPhoneTarget(), SystemClock.elapsedRealtime()
        )
        countdownTicker.scheduleFor(remaining)
        if (remaining > 0L) {
            FirebaseLoginActivity.applyPrimaryButtonState(mBinding.sendSmsOtpButton, false, true)
            mBinding.sendSmsOtpButton.text = getString(
                R.string.otp_resend_countdown_fmt, OtpResendWindow.ceilSeconds(remaining)
            )
        } else {
            // Any non-blank text enables send. Format and region checks only happen on click.
            val hasPhoneInput = !mBinding.phoneInput.text?.toString()?.trim().isNullOrEmpty()
            FirebaseLoginActivity.applyPrimaryButtonState(mBinding.sendSmsOtpButton, hasPhoneInput)
            mBinding.sendSmsOtpButton.text = getString(R.string.unified_auth_send_code)
        }
    }

    private fun renderCountryCode() {
        mBinding.countryCodeButton.text = selectedRegion.display
        // The accessibility label combines the picker title with the shown region.
        mBinding.countryCodeButton.contentDescription = getString(
            R.string.login_country_item_fmt,
            getString(R.string.login_country_dialog_title),
            selectedRegion.display
        )
    }

    /**
     * Validate + E.164-normalize the phone, and echo the canonical local part back
     * into the box ("normalize and echo"). Returns null (with the error displayed)
     * when the input is missing or invalid.
     */
    private fun normalizeAndEcho(): String? {
        val raw = mBinding.phoneInput.text.toString().trim()
        if (raw.isEmpty()) {
            handleOtpError(OtpError("validation/missing-phone")); return null
        }
        // Typed input that carries a recognizable region with a different dial code switches and
        // remembers that region before normalizing. Only dial codes are compared, so regions
        // sharing one do not switch.
        PhoneRegions.detectRegion(raw)?.takeIf { it.dialCode != selectedRegion.dialCode }?.let {
            selectedRegion = it
            CountryCodePicker.remember(it)
            renderCountryCode()
        }
        val e164 = PhoneRegions.normalize(raw, selectedRegion)
        if (e164 == null) {
            handleOtpError(OtpError("validation/invalid-phone")); return null
        }
        // Clears the error highlight set by handleOtpError.
        mBinding.phoneInput.isActivated = false
        val local = PhoneRegions.localPart(e164, selectedRegion)
        // Rewriting the box fires the phone watcher, so it is only done when the canonical local
        // part differs. The cursor is then moved to the end.
        if (local != raw) {
            mBinding.phoneInput.setText(local)
            mBinding.phoneInput.setSelection(local.length)
        }
        return e164
    }

    private fun sendSmsOtpWithCaptcha(phoneE164: String) {
        Log.d(TAG, "sendSmsOtpWithCaptcha phone=${LogRedact.phone(phoneE164)}")
        clearEmailAlternative()
        // The flag and ticker cancel come before the coroutine, so no tick can redraw the button
        // while the captcha is open.
        sending = true
        countdownTicker.cancel()
        FirebaseLoginActivity.applyPrimaryButtonState(mBinding.sendSmsOtpButton, false, true)
        mBinding.sendSmsOtpButton.text = getString(R.string.login_sending)

        // This scope is cancelled with the view, which is why onDestroyView resets the sending
        // flag itself.
        viewLifecycleOwner.lifecycleScope.launch {
            val outcome = CaptchaLauncher.show(requireActivity())
            val recaptchaToken = outcome.getOrNull()
            // A blank token is handled like a failure. If there is no exception, the reason is
            // null and falls to the captcha-failed branch.
            if (recaptchaToken.isNullOrBlank()) {
                val reason = outcome.exceptionOrNull()
                Log.w(TAG, "Captcha launch failed: ${reason?.javaClass?.simpleName}")
                sending = false
                renderSendButton()
                // Cancelling the captcha is silent: only the send button is restored.
                if (reason != CaptchaLauncher.CaptchaCancelled) {
                    when (reason) {
                        CaptchaLauncher.CaptchaNotConfigured ->
                            showSmsUnavailable(R.string.otp_error_captcha_unavailable)
                        else ->
                            handleOtpError(
                                OtpError(code = "captcha/verify-failed", message = reason?.message),
                                R.string.otp_error_captcha_failed
                            )
                    }
                }
                return@launch
            }
            val result = authManager.startSmsOtpAuthentication(phoneE164, recaptchaToken)
            // The flag is cleared before handling the result, so the renderSendButton calls below
            // are not skipped.
            sending = false
            handleSendResult(result, phoneE164)
        }
    }

    private fun handleSendResult(result: Result<*>, phoneE164: String) {
        if (result.isSuccess) {
            Log.d(TAG, "SMS OTP sent successfully to ${LogRedact.phone(phoneE164)}")
            // Recording the send starts the cooldown and sets the target. The verify and send
            // buttons are redrawn afterwards so both see the new session.
            session.onSent(phoneE164, SystemClock.elapsedRealtime())
            updateVerifyButtonEnabled()
            // showSuccess only logs, so nothing is shown to the user here.
            showSuccess("✅ SMS code sent successfully")
            mBinding.smsOtpInput.requestFocus()
            renderSendButton()
        } else {
            Log.e(TAG, "Failed to send SMS OTP", result.exceptionOrNull())
            // sending is already false, so this restores the label and enablement from the
            // session.
            renderSendButton()  // revert ticker-owned state
            val error = OtpErrorMapper.fromThrowable(result.exceptionOrNull())
            handleOtpError(error, R.string.otp_error_sms_send_failed)
        }
    }

    private fun verifySmsOtpCode(phoneE164: String, code: String) {
        Log.d(TAG, "verifySmsOtpCode phone=${LogRedact.phone(phoneE164)} codeLen=${code.length}")
        clearEmailAlternative()
        // No in-flight flag guards verify. The disabled state is released only by
        // updateVerifyButtonEnabled, on failure or in the second callback below.
        FirebaseLoginActivity.applyPrimaryButtonState(mBinding.verifySmsOtpButton, false, true)
        mBinding.verifySmsOtpButton.text = getString(R.string.logging_in)

        viewLifecycleOwner.lifecycleScope.launch {
            val result = authManager.authenticateWithSmsOtp(phoneE164, code)
            if (result.isFailure) {
                Log.e(TAG, "SMS OTP verification failed: ${result.exceptionOrNull()}")
                mBinding.verifySmsOtpButton.text = getString(R.string.unified_auth_continue)
                updateVerifyButtonEnabled()
                handleOtpError(OtpErrorMapper.fromThrowable(result.exceptionOrNull()), R.string.otp_error_verify_failed)
                return@launch
            }
            Log.d(TAG, "SMS OTP verification successful")
            // If the fragment was detached during the call, it stops without touching views.
            val host = activity ?: return@launch
            mBinding.verifySmsOtpButton.text = getString(R.string.unified_auth_continue)
            // The first callback hands off to the host login activity, or opens home directly when
            // the host is some other activity.
            LoginOutcomePrompt.complete(host, viewLifecycleOwner.lifecycleScope, result.getOrThrow(), {
                showSuccess("✅ Login successful!")
                (activity as? FirebaseLoginActivity)?.completeLogin() ?: goToMain()
            }, {
                // Release the loading state.
                updateVerifyButtonEnabled()
            })
        }
    }

    /**
     * fallbackRes is only used for unknown codes whose message is blank.
     */
    private fun handleOtpError(error: OtpError, fallbackRes: Int = R.string.otp_error_verify_failed) {
        Log.w(TAG, "handleOtpError code=${error.code} field=${error.field}")
        // Known codes map to fixed strings. Any other code shows its own message, or the fallback
        // when that message is blank or null.
        when (error.code) {
            "validation/missing-phone" -> {
                showError(getString(R.string.otp_error_missing_phone))
                // The activated state marks the field as in error until normalizeAndEcho clears
                // it.
                mBinding.phoneInput.isActivated = true
                mBinding.phoneInput.requestFocus()
            }
            "client/phone-recording-active" -> {
                showError(getString(R.string.account_change_recording_active))
            }
            "client/account-switch-cleanup-failed" -> {
                showError(getString(R.string.account_switch_cleanup_failed))
                mBinding.smsOtpInput.setText("")
                // Also clears the code and the sending flag so the send button becomes usable
                // again.
                sending = false
                renderSendButton()
            }
            "validation/invalid-phone" -> {
                showError(getString(R.string.otp_error_invalid_phone))
                mBinding.phoneInput.isActivated = true
                mBinding.phoneInput.requestFocus()
            }
            "validation/missing-code" -> {
                showError(getString(R.string.otp_error_missing_code))
                mBinding.smsOtpInput.requestFocus()
            }
            "validation/invalid-code" -> {
                showError(getString(R.string.otp_error_invalid_code))
                mBinding.smsOtpInput.requestFocus()
            }
            // Revert to the pre-send state.
            "otp/invalid", "otp/not-found" -> {
                showError(getString(R.string.otp_error_expired))
                sending = false
                renderSendButton()
            }
            "otp/max-attempts" -> {
                showError(getString(R.string.otp_error_max_attempts))
                // Start the cooldown so the resend button cannot re-enable early.
                session.startCooldown(SystemClock.elapsedRealtime())
                renderSendButton()
            }
            "sms/rate-limited" -> {
                showError(getString(R.string.otp_error_rate_limited))
            }
            "sms/unsupported-region" -> {
                showSmsUnavailable(R.string.otp_error_unsupported_region_login)
            }
            "sms/send-failed" -> {
                showSmsUnavailable(R.string.otp_error_sms_send_failed)
            }
            "sms/network-error" -> {
                showError(getString(R.string.otp_error_sms_network))
            }
            "captcha/missing-param" -> {
                showError(getString(R.string.otp_error_captcha_required))
            }
            "captcha/verify-failed" -> {
                showSmsUnavailable(R.string.otp_error_captcha_failed)
            }
            "client/server-error" -> {
                showError(getString(R.string.otp_error_server))
            }
            // Offline / transport failure
            "client/network" -> {
                val msg = error.message
                // A plain substring test, so a message such as "Read timeout" gets the timeout
                // text and any other transport failure gets the generic network text.
                val isTimeout = msg?.contains("timeout", ignoreCase = true) == true
                showError(getString(if (isTimeout) R.string.error_timeout else R.string.error_network))
            }
            else -> showError(error.message?.takeIf { it.isNotBlank() } ?: getString(fallbackRes))
        }
    }

    /** SMS unavailable: inline cause + visible email alternative when offered. */
    private fun showSmsUnavailable(messageRes: Int) {
        val host = activity as? FirebaseLoginActivity
        // The inline cause and the email link appear only when the host offers email login.
        // Otherwise the message goes to a toast.
        if (host != null && host.canOpenEmailLogin()) {
            // This stays visible until the next phone edit, send, verify or toast error clears it.
            mBinding.errorText.setText(messageRes)
            mBinding.errorText.visibility = View.VISIBLE
            mBinding.useEmailLogin.visibility = View.VISIBLE
        } else {
            showError(getString(messageRes))
        }
    }

    private fun clearEmailAlternative() {
        mBinding.errorText.visibility = View.GONE
        mBinding.useEmailLogin.visibility = View.GONE
    }

    private fun showError(message: String) {
        // A toast error hides the inline email alternative, so the two messages never show
        // together.
        clearEmailAlternative()
        context?.let { ToastHelper.showError(it, message) }
        Log.e(TAG, "Error: $message")
    }

    private fun showSuccess(message: String) {
        Log.d(TAG, "Success: $message")
    }

    private fun goToMain() {
        val act = activity ?: return
        startActivity(Intent(act, HomeActivity::class.java))
        // The login activity is finished so back does not return to it.
        act.finish()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The picker is dismissed and dropped so it doesn't outlive the view it updates.
        countryDialog?.dismiss()
        countryDialog = null
        // Stops ticks aimed at a destroyed view.
        countdownTicker.cancel()
        // A send in flight is cancelled with the view, so the next view starts from a clear state.
        sending = false
        // Drops anything still queued on this handler, since the view it belonged to is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
