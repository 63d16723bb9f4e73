/*
 * Runs email one-time-code login: the user types an email, taps Send to have a code mailed, types
 * the 6-digit code and taps Verify to sign in. Send calls HybridAuthManager.startOtpAuthentication
 * and, on success, records the recipient and send time in an OtpSendSession held by an
 * activity-scoped ViewModel. Verify checks the code against that recorded recipient through
 * authenticateWithOtp, then hands the result to LoginOutcomePrompt before leaving the screen.
 * renderSendButton alone paints the Send button from the session's cooldown and the `sending`
 * flag, with a countdown ticker that repaints it. Every validation and server failure goes through
 * handleOtpError, which maps an error code to a toast and a recovery step.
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
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.addTextChangedListener
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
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
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.privacy.MainPrivacyConsent
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentEmailLoginBinding
import com.bravavio.aiows.android.home.view.HomeActivity
import kotlinx.coroutines.launch

/**
 * Hosts the email form; the session state lives in the ViewModel, so it outlives this fragment's
 * view while the activity lives.
 */
class EmailLoginFragment : BaseFragment<FragmentEmailLoginBinding>() {
    override val consumeStatusBarInset: Boolean = false
    override val bindingInflater: (
        LayoutInflater, ViewGroup?, Bundle?
    ) -> FragmentEmailLoginBinding = { inflater, container, _ ->
        FragmentEmailLoginBinding.inflate(inflater, container, false)
    }

    private lateinit var authManager: HybridAuthManager
    private val handler = Handler(Looper.getMainLooper())

    // Activity-scoped OTP ViewModel, stored under a key of its own for the email flow.
    private val otpViewModel: OtpSendSessionViewModel by lazy {
        // Lazy because requireActivity() throws before the fragment is attached; the first use
        // happens in onViewCreated.
        ViewModelProvider(requireActivity())[VM_KEY_EMAIL_OTP, OtpSendSessionViewModel::class.java]
    }
    /**
     * Re-read on every access, so each caller sees the ViewModel's current session, never a copy
     * held by the fragment.
     */
    private val session: OtpSendSession get() = otpViewModel.session
    // Button-only countdown: repaints the Email button while a cooldown covering the current
    // email input is active.
    private val countdownTicker = OtpCountdownTicker {
        // The ticker can fire while the fragment is not attached; renderSendButton needs an
        // attached fragment for mBinding and getString, so such ticks are dropped.
        if (isAdded) renderSendButton()
    }
    // Gate for "in-flight send": while a send is active renderSendButton leaves the button in
    // its loading style.
    private var sending = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // authManager is lateinit, so it must be assigned here before the send or verify handlers
        // can run.
        authManager = HybridAuthManager.getInstance(requireContext())

        // Restore the email: the VM draft first, then the session target, then the
        // saved pending email.
        val restoredEmail = otpViewModel.draftRecipient?.takeIf { it.isNotEmpty() }
            ?: session.target
            ?: SharedPreferencesUtil.getString("pending_email", "")
        // Example: draft "" and target null fall through to the stored "pending_email"; an empty
        // draft is skipped, but a non-null session.target is used as it stands. The email watcher
        // is attached later, so this setText does not run handleEmailInputChanged; the buttons are
        // first painted at the end of setupOtpListeners.
        if (restoredEmail.isNotEmpty()) {
            mBinding.emailInput.setText(restoredEmail)
        }

        // Send OTP button.
        ClickEffectUtils.playClickEffect90(mBinding.sendOtpButton)
        mBinding.sendOtpButton.setOnClickListener {
            // Trimmed, so an input of only spaces reaches validateEmail as "" and is reported as a
            // missing email.
            val email = mBinding.emailInput.text.toString().trim()
            if (validateEmail(email)) {
                sendOtpCode(email)
            }
        }
        
        // OTP input listeners
        setupOtpListeners()
    }
    
    /**
     * Wires the OTP watcher, the email watcher and the Verify click, then paints both buttons
     * once, because the watchers only react to later edits.
     */
    private fun setupOtpListeners() {
        // 6-digit OTP input only toggles the Verify button. The Email button's state is owned by
        // renderSendButton().
        mBinding.otpInput.addTextChangedListener(afterTextChanged = {
            updateVerifyButtonEnabled()
        })

        // Email TextWatcher — user edits the email input:
        //  1. Keep the latest draft value in the VM so tab switches re-display what was typed.
        //  2. If the input moved off the email OTP was sent to, clear any filled OTP digits (the
        //     code they typed no longer matches the current recipient).
        //  3. Re-evaluate the Verify button and repaint the Email button label against the current
        //     input.
        mBinding.emailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                handleEmailInputChanged()
            }
        })

        // Verify button flow: always validate against session.target (the
        // recipient the code was sent to), not the text field.
        ClickEffectUtils.playClickEffect90(mBinding.verifyOtpButton)
        mBinding.verifyOtpButton.setOnClickListener {
            val otpCode = mBinding.otpInput.text.toString().trim()
            val target = session.target
            if (target.isNullOrBlank()) {
                handleOtpError(OtpError("validation/missing-email"))
                return@setOnClickListener
            }
            // Counts characters only; the check does not look at whether they are digits.
            if (otpCode.length != 6) {
                handleOtpError(OtpError("validation/invalid-code"))
                return@setOnClickListener
            }
            (activity as? FirebaseLoginActivity)?.recordLegalContinue(
                MainPrivacyConsent.Source.EMAIL_CONTINUE
            )
            verifyOtpCode(target, otpCode)
        }

        updateVerifyButtonEnabled()
        renderSendButton()
    }

    private fun updateVerifyButtonEnabled() {
        // The 6-digit OTP arms Verify only when the typed recipient still matches
        // the one currently awaiting verification.
        val otpDigits = mBinding.otpInput.text?.toString().orEmpty()
        FirebaseLoginActivity.applyPrimaryButtonState(
            mBinding.verifyOtpButton,
            otpDigits.length == 6 && session.isCurrentTarget(currentEmailInput()),
        )
    }

    /**
     * A null Editable becomes "", so callers never deal with null.
     */
    private fun currentEmailInput(): String = mBinding.emailInput.text?.toString()?.trim().orEmpty()

    private fun handleEmailInputChanged() {
        otpViewModel.draftRecipient = mBinding.emailInput.text?.toString()
        // OTP digits are cleared only when a code has been sent (target non-null) and the input no
        // longer matches it; clearing also fires the OTP watcher, which rechecks Verify.
        if (session.target != null && !session.isCurrentTarget(currentEmailInput())) {
            mBinding.otpInput.text?.clear()
        }
        updateVerifyButtonEnabled()
        renderSendButton()
    }

    /**
     * Returns early while a send is in flight, so neither the ticker nor a text edit can overwrite
     * the loading style painted by sendOtpCode.
     */
    private fun renderSendButton() {
        if (sending) return
        val emailInput = currentEmailInput()
        val remaining = session.remainingMillisFor(emailInput, SystemClock.elapsedRealtime())
        // Always re-schedule based on the latest remaining time.
        countdownTicker.scheduleFor(remaining)
        // A positive remaining time means a cooldown applies to the email now typed, and the label
        // shows the seconds left.
        if (remaining > 0) {
            // Disabled and hit-locked while the cooldown runs.
            FirebaseLoginActivity.applyPrimaryButtonState(
                mBinding.sendOtpButton, enabled = false, busy = true,
            )
            mBinding.sendOtpButton.text = getString(
                R.string.otp_resend_countdown_fmt,
                OtpResendWindow.ceilSeconds(remaining),
            )
            return
        }
        // After the cooldown, Send is armed for any non-empty input; the format is checked only
        // when it is tapped.
        FirebaseLoginActivity.applyPrimaryButtonState(mBinding.sendOtpButton, emailInput.isNotEmpty())
        mBinding.sendOtpButton.text = getString(R.string.unified_auth_send_code)
    }

    // ===== Motion helpers =====

    private fun fadeIn(view: View, duration: Long = 200L) {
        if (view.visibility == View.VISIBLE && view.alpha == 1f) return
        view.animate().cancel()
        view.visibility = View.VISIBLE
        view.alpha = 0f
        view.translationY = 6f
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(duration)
            .setInterpolator(FastOutSlowInInterpolator())
            .start()
    }

    /**
     * Returns at once if the view is already GONE; otherwise it cancels any running animation so
     * its end action cannot race this one.
     */
    private fun fadeOut(view: View, duration: Long = 180L) {
        if (view.visibility == View.GONE) return
        view.animate().cancel()
        view.animate()
            .alpha(0f)
            .setDuration(duration)
            .setInterpolator(FastOutSlowInInterpolator())
            .withEndAction {
                // The end action hides the view and restores alpha and translationY, so the view's
                // properties are at rest the next time it is shown.
                view.visibility = View.GONE
                view.alpha = 1f
                view.translationY = 0f
            }
            .start()
    }
    
    
    /**
     * Both failures go through handleOtpError, which highlights and focuses the email field; a
     * pass clears the highlight below.
     */
    private fun validateEmail(email: String): Boolean {
        if (email.isEmpty()) {
            handleOtpError(OtpError("validation/missing-email"))
            return false
        }
        
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            handleOtpError(OtpError("validation/invalid-email"))
            return false
        }

        // Clear the error highlight left by a previous validation failure.
        mBinding.emailInput.isActivated = false
        return true
    }
    
    /**
     * Send OTP to the specified email address.
     */
    private fun sendOtpCode(email: String) {
        // LogRedact keeps the raw address out of the log.
        Log.d(TAG, "sendOtpCode called for email: ${LogRedact.email(email)}")

        fadeOut(mBinding.errorText)
        // `sending` is set before the ticker is cancelled and the busy style is painted, so a
        // stray tick returns early in renderSendButton.
        sending = true
        countdownTicker.cancel()
        FirebaseLoginActivity.applyPrimaryButtonState(mBinding.sendOtpButton, enabled = false, busy = true)
        mBinding.sendOtpButton.text = getString(R.string.login_sending)
        
        // The coroutine is tied to the view lifecycle and is cancelled when the view is destroyed,
        // which is why onDestroyView resets `sending`.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = authManager.startOtpAuthentication(email)

            // Cleared before either branch runs, so the renderSendButton calls inside fold
            // actually repaint.
            sending = false

            // On success the session records the send before renderSendButton, so the new cooldown
            // shows at once; "pending_email" is saved for onViewCreated to restore. On failure the
            // button is repainted before the error toast.
            result.fold(
                onSuccess = {
                    Log.d(TAG, "OTP sent successfully to ${LogRedact.email(email)}")
                    session.onSent(email, SystemClock.elapsedRealtime())
                    SharedPreferencesUtil.putString("pending_email", email)
                    updateVerifyButtonEnabled()

                    showSuccess("✅ OTP code sent successfully")
                    mBinding.otpInput.requestFocus()
                    renderSendButton()
                },
                onFailure = { throwable ->
                    Log.e(TAG, "Failed to send OTP", throwable)
                    renderSendButton()
                    handleOtpError(
                        OtpErrorMapper.fromThrowable(throwable),
                        fallbackRes = R.string.otp_error_send_failed
                    )
                }
            )
        }
    }
    
    
    /**
     * Verify the OTP code for the given email.
     */
    private fun verifyOtpCode(email: String, otpCode: String) {
        // Logs only lengths, so neither the address nor the code appears in the log.
        Log.d(TAG, "verifyOtpCode called: emailLen=${email.length}, codeLen=${otpCode.length}")

        // The click handler already rejects a blank target; this guard repeats the check for any
        // other caller.
        if (email.isBlank()) {
            handleOtpError(OtpError("validation/missing-email"))
            return
        }

        fadeOut(mBinding.errorText)
        // Verify shows the busy style until fold repaints it, or until the prompt's callback does
        // after a successful sign-in.
        FirebaseLoginActivity.applyPrimaryButtonState(mBinding.verifyOtpButton, enabled = false, busy = true)
        mBinding.verifyOtpButton.text = getString(R.string.logging_in)

        viewLifecycleOwner.lifecycleScope.launch {
            // The code is checked against the recipient passed in, which the click handler takes
            // from session.target.
            val result = authManager.authenticateWithOtp(email, otpCode)

            // On success, a missing activity ends the branch early; otherwise the auth result goes
            // to LoginOutcomePrompt with two callbacks.
            result.fold(
                onSuccess = {
                    Log.d(TAG, "OTP verification successful")

                    val activity = activity ?: return@fold
                    mBinding.verifyOtpButton.text = getString(R.string.unified_auth_continue)
                    LoginOutcomePrompt.complete(
                        activity,
                        viewLifecycleOwner.lifecycleScope,
                        it,
                        {
                            // The first callback drops the saved pending email and finishes
                            // through FirebaseLoginActivity.completeLogin, or through goToMain
                            // with any other host; the second only re-evaluates Verify.
                            SharedPreferencesUtil.removeKey("pending_email")
                            showSuccess("✅ Login successful!")
                            (this@EmailLoginFragment.activity as? FirebaseLoginActivity)?.completeLogin() ?: goToMain()
                        },
                        { updateVerifyButtonEnabled() }
                    )
                },
                onFailure = { throwable ->
                    Log.e(TAG, "OTP verification failed: $throwable")
                    // Restore button text + enablement before reporting the error.
                    mBinding.verifyOtpButton.text = getString(R.string.unified_auth_continue)
                    updateVerifyButtonEnabled()
                    handleOtpError(
                        OtpErrorMapper.fromThrowable(throwable),
                        fallbackRes = R.string.otp_error_verify_failed,
                    )
                }
            )
        }
    }
    
    /**
     * Uniform OTP error dispatch: maps each error code to its message and
     * recovery, falling back to the error's own message or [fallbackRes].
     */
    private fun handleOtpError(
        otpError: OtpError,
        fallbackRes: Int = R.string.otp_error_verify_failed,
    ) {
        Log.w(TAG, "handleOtpError code=${otpError.code} field=${otpError.field}")
        // Unknown codes reach the else branch and show the error's own message when it is
        // non-blank, else fallbackRes; the default fallback is the verify-failure text.
        when (otpError.code) {
            "email-otp/rate-limited", "email/rate-limited" -> {
                showError(getString(R.string.otp_error_rate_limited))
            }
            "otp/invalid", "otp/not-found" -> {
                // Expired or unknown code.
                showError(getString(R.string.otp_error_expired))
                // Repainting Send after an expired or unknown code shows whether a new code can be
                // requested for the current input.
                renderSendButton()
            }
            "otp/max-attempts" -> {
                showError(getString(R.string.otp_error_max_attempts))
                // Starts a send cooldown from now, and the repaint then shows the countdown on
                // Send.
                session.startCooldown(SystemClock.elapsedRealtime())
                renderSendButton()
            }
            "config/email-invalid" -> {
                showError(getString(R.string.otp_error_email_unavailable))
            }
            "email/send-failed" -> {
                showError(getString(R.string.otp_error_email_send_failed))
            }
            "email/network-error" -> {
                showError(getString(R.string.otp_error_email_unavailable))
            }
            "client/server-error" -> {
                showError(getString(R.string.otp_error_server))
            }
            "client/account-switch-cleanup-failed" -> {
                showError(getString(R.string.account_switch_cleanup_failed))
                // Clearing the code fires the OTP watcher, which disarms Verify.
                mBinding.otpInput.setText("")
                renderSendButton()
            }
            "client/phone-recording-active" ->
                showError(getString(R.string.account_change_recording_active))
            "client/network" ->
                showError(
                    getString(
                        if (otpError.message?.contains("timeout", ignoreCase = true) == true) {
                            // Example: a message "Read timeout" picks the timeout text; a null
                            // message or "Connection reset" picks the generic network text.
                            R.string.error_timeout
                        } else {
                            R.string.error_network
                        }
                    )
                )
            // Per-input validation — surface the Toast and route focus +
            // highlight to the right input.
            "validation/missing-email" -> {
                showError(getString(R.string.otp_error_missing_email))
                // isActivated marks the field as in error; validateEmail clears it on the next
                // valid entry.
                mBinding.emailInput.isActivated = true
                mBinding.emailInput.requestFocus()
            }
            "validation/invalid-email" -> {
                showError(getString(R.string.otp_error_invalid_email))
                mBinding.emailInput.isActivated = true
                mBinding.emailInput.requestFocus()
            }
            "validation/missing-code" -> {
                showError(getString(R.string.otp_error_missing_code))
                mBinding.otpInput.requestFocus()
            }
            "validation/invalid-code" -> {
                showError(getString(R.string.otp_error_invalid_code))
                mBinding.otpInput.requestFocus()
            }
            else -> showError(otpError.message?.takeIf { it.isNotBlank() } ?: getString(fallbackRes))
        }
    }
    
    /**
     * Navigate to main app
     */
    private fun goToMain() {
        // Does nothing when detached; finishing the activity keeps Back from returning to the
        // login screen.
        val activity = activity ?: return
        val intent = Intent(activity, HomeActivity::class.java)
        startActivity(intent)
        activity.finish()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // isAdded stays true while only the view is destroyed, so the ticker is cancelled here to
        // stop repaints against a released binding.
        countdownTicker.cancel()
        handler.removeCallbacksAndMessages(null)
        // A send still in flight is cancelled with the view, so its loading gate is cleared here.
        sending = false
    }

    private fun showError(message: String) {
        // With no context the toast is skipped, but the message is still logged.
        context?.let {
            ToastHelper.showError(it, message)
        }
        Log.e(TAG, "Error: $message")
    }
    
    private fun showSuccess(message: String) {
        // Subtle success - just log it
        Log.d(TAG, "Success: $message")
    }
    
    companion object {
        private const val TAG = "EmailLoginFragment"

        // ViewModel key for the email OTP send session.
        private const val VM_KEY_EMAIL_OTP = "otp_send_session_email"
    }
}
