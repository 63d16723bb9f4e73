/*
 * Runs the screen where a user binds an email to the account, or replaces one, by proving
 * ownership with a six-digit one-time code. The send button validates the typed address and calls
 * startBindEmailAuthentication on HybridAuthManager. On success it records the target email and
 * the send time in an OtpSendSessionViewModel session, and that session drives both the resend
 * countdown, refreshed by OtpCountdownTicker, and whether confirm is enabled. Confirm checks the
 * input still matches the session target, then calls verifyBindEmail; success returns RESULT_OK
 * and finishes 800 ms later. Every failure is routed through handleOtpError, which picks a toast,
 * a dialog or a cooldown.
 */
package com.bravavio.aiows.android.auth.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.otp.OtpCountdownTicker
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpResendWindow
import com.bravavio.aiows.android.auth.otp.OtpSendSessionViewModel
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityBindEmailBinding
import kotlinx.coroutines.launch
import kotlin.math.max

class BindEmailActivity : BaseActivity() {

    private lateinit var binding: ActivityBindEmailBinding
    private lateinit var authManager: HybridAuthManager
    /**
     * Main-thread handler used only for the delayed finish after a successful bind; onDestroy
     * clears its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy so the ViewModelProvider lookup happens only after the activity exists; being held by a
     * ViewModel, the sent target and send time survive activity recreation such as rotation.
     */
    private val session by lazy {
        ViewModelProvider(this)[OtpSendSessionViewModel::class.java].session
    }
    /**
     * Null when the launching intent had no email or a blank one; non-null switches the screen
     * into change mode and affects which success message is chosen.
     */
    private var currentBoundEmail: String? = null
    /**
     * True while a send request is in flight; renderSendButton returns early on it so a ticker
     * tick cannot overwrite the sending label or re-enable the button mid-request.
     */
    private var sending: Boolean = false
    /**
     * Called by the ticker to refresh the countdown text; the guard stops it touching views once
     * the activity is finishing or destroyed.
     */
    private val countdownTicker = OtpCountdownTicker {
        if (!isFinishing && !isDestroyed) renderSendButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBindEmailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pad the toolbar for the status bar and pad the scroll container so
        // content clears the IME / nav bar.
        val toolbarBasePaddingTop = binding.toolbar.paddingTop
        // Base paddings are captured once so each inset dispatch adds insets to the layout's own
        // padding; reading the current padding inside the listener would grow it on every
        // dispatch.
        val scrollBasePaddingBottom = binding.contentScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.setPadding(
                binding.toolbar.paddingLeft,
                toolbarBasePaddingTop + systemBars.top,
                binding.toolbar.paddingRight,
                binding.toolbar.paddingBottom
            )
            val imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // The keyboard sits over the navigation bar, so the larger inset wins: with the IME
            // open at 900 px and a 48 px nav bar the scroll gets 900; with it closed IME is 0 and
            // it gets 48.
            val bottomInset = max(imeBottom, systemBars.bottom)
            binding.contentScroll.setPadding(
                binding.contentScroll.paddingLeft,
                binding.contentScroll.paddingTop,
                binding.contentScroll.paddingRight,
                scrollBasePaddingBottom + bottomInset
            )
            // Insets are returned unconsumed so child views still receive them.
            windowInsets
        }

        authManager = HybridAuthManager.getInstance(this)
        currentBoundEmail = intent.getStringExtra(EXTRA_CURRENT_EMAIL)?.takeIf { it.isNotBlank() }

        setupHeader()
        setupListeners()
    }

    private fun setupHeader() {
        binding.backBtn.setOnClickListener { finish() }

        // Any non-blank current email means change mode, which picks the title and shows the
        // existing address below it.
        val isChange = !currentBoundEmail.isNullOrBlank()
        binding.titleText.setText(
            if (isChange) R.string.bind_email_title_change else R.string.bind_email_title_bind
        )

        if (isChange) {
            binding.currentEmailText.visibility = View.VISIBLE
            // The current address is displayed only in the form returned by LogRedact.email.
            binding.currentEmailText.text =
                getString(R.string.bind_email_current_email_fmt, LogRedact.email(currentBoundEmail))
        }
    }

    private fun setupListeners() {
        ClickEffectUtils.playClickEffect90(binding.sendEmailOtpButton)
        binding.sendEmailOtpButton.setOnClickListener {
            val email = binding.emailInput.text.toString().trim()
            if (validateEmail(email)) {
                sendBindEmailOtp(email)
            }
        }

        ClickEffectUtils.playClickEffect90(binding.confirmButton)
        binding.confirmButton.setOnClickListener {
            val email = binding.emailInput.text.toString().trim()
            val code = binding.emailOtpInput.text.toString().trim()
            // The session target is the email the last code was sent to, or null if none has been
            // sent on this session.
            val targetEmail = session.target

            if (!validateEmail(email)) return@setOnClickListener
            // Order matters: first require that some code was sent, then that it was sent to the
            // address now typed; a mismatch also clears the stale code field.
            if (targetEmail.isNullOrBlank()) {
                showError(getString(R.string.bind_email_error_send_current_email_first))
                return@setOnClickListener
            }
            if (!session.isCurrentTarget(email)) {
                resetOtpStep()
                showError(getString(R.string.bind_email_error_send_current_email_first))
                return@setOnClickListener
            }
            // The enabled state already requires six characters, but the click re-checks the
            // length and reports it through the normal validation error path.
            if (code.length != 6) {
                handleOtpError(OtpError("validation/invalid-code"))
                return@setOnClickListener
            }

            // Verifies against the session's target email, which the previous check has tied to
            // the typed input.
            verifyBindEmailCode(targetEmail, code)
        }

        binding.emailOtpInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButtonEnabled()
            }
        })

        binding.emailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                handleEmailInputChanged()
            }
        })

        // Sets the initial button states before the user types anything.
        updateConfirmButtonEnabled()
        renderSendButton()
    }

    /**
     * Null-safe, trimmed read of the email field, shared by the enable and render checks.
     */
    private fun currentEmailInput(): String = binding.emailInput.text?.toString()?.trim().orEmpty()

    private fun updateConfirmButtonEnabled() {
        val code = binding.emailOtpInput.text?.toString().orEmpty()
        // Confirm is enabled only when exactly six characters are entered and the typed email is
        // the one the code was sent to.
        binding.confirmButton.isEnabled =
            code.length == 6 && session.isCurrentTarget(currentEmailInput())
    }

    private fun renderSendButton() {
        if (sending) return
        val email = currentEmailInput()
        // The remaining cooldown comes from the session for this exact email, so switching to a
        // different address can show the plain send label; the ticker is rescheduled with that
        // value on every render.
        val remainingMs = session.remainingMillisFor(email, SystemClock.elapsedRealtime())
        countdownTicker.scheduleFor(remainingMs)
        if (remainingMs > 0L) {
            binding.sendEmailOtpButton.isEnabled = false
            binding.sendEmailOtpButton.isClickable = false
            binding.sendEmailOtpButton.text = getString(
                R.string.otp_resend_countdown_fmt,
                OtpResendWindow.ceilSeconds(remainingMs)
            )
            return
        }
        // With no cooldown the button only needs a non-empty field; the format check runs on click
        // through validateEmail.
        binding.sendEmailOtpButton.isEnabled = email.isNotEmpty()
        binding.sendEmailOtpButton.isClickable = email.isNotEmpty()
        binding.sendEmailOtpButton.text = getString(R.string.account_review_send_verification_code)
    }

    private fun handleEmailInputChanged() {
        // Clears the code only when a code was sent and the user has since changed the address, so
        // typing before any send never wipes the field.
        if (session.target != null && !session.isCurrentTarget(currentEmailInput())) {
            resetOtpStep()
        }
        updateConfirmButtonEnabled()
        renderSendButton()
    }

    private fun validateEmail(email: String): Boolean {
        if (email.isEmpty()) {
            handleOtpError(OtpError("validation/missing-email"))
            return false
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            handleOtpError(OtpError("validation/invalid-email"))
            return false
        }
        // Clears the error highlight that the validation error branches set on the field.
        binding.emailInput.isActivated = false
        return true
    }

    private fun sendBindEmailOtp(email: String) {
        Log.d(TAG, "sendBindEmailOtp email=${LogRedact.email(email)}")
        fadeOut(binding.errorText)
        // The flag is raised before the ticker is cancelled and the label changed, so no pending
        // tick can re-render the button in between.
        sending = true
        countdownTicker.cancel()
        binding.sendEmailOtpButton.isEnabled = false
        binding.sendEmailOtpButton.text = getString(R.string.login_sending)

        lifecycleScope.launch {
            val result = authManager.startBindEmailAuthentication(email)
            // Cleared before either branch so that their renderSendButton calls are not skipped.
            sending = false

            result.onSuccess {
                Log.d(TAG, "bind-email OTP sent to ${LogRedact.email(email)}")
                // Send time uses elapsedRealtime, a monotonic clock unaffected by wall-clock
                // changes, matching the clock used for the countdown.
                session.onSent(email, SystemClock.elapsedRealtime())
                updateConfirmButtonEnabled()
                binding.emailOtpInput.requestFocus()
                renderSendButton()
                ToastHelper.showMessage(
                    this@BindEmailActivity,
                    getString(R.string.bind_email_sent_success),
                    1500L
                )
            }.onFailure { throwable ->
                Log.e(TAG, "Failed to send bind-email OTP", throwable)
                renderSendButton()
                handleOtpError(
                    OtpErrorMapper.fromThrowable(throwable),
                    fallbackRes = R.string.otp_error_send_failed
                )
            }
        }
    }

    private fun verifyBindEmailCode(email: String, code: String) {
        Log.d(TAG, "verifyBindEmailCode email=${LogRedact.email(email)} codeLen=${code.length}")
        fadeOut(binding.errorText)
        binding.confirmButton.isEnabled = false
        binding.confirmButton.text = getString(R.string.loading)

        lifecycleScope.launch {
            val result = authManager.verifyBindEmail(email, code)

            result.onSuccess { data ->
                Log.i(TAG, "bind-email verification successful")
                // Same-email message when the server says the bind was idempotent or returns the
                // address already bound, compared trimmed and case-insensitively; otherwise change
                // or first bind depending on whether an email existed at launch.
                val messageRes = if (
                    data?.action == ACTION_IDEMPOTENT || isSameEmail(data?.email, currentBoundEmail)
                ) {
                    R.string.bind_email_success_same
                } else if (!currentBoundEmail.isNullOrBlank()) {
                    R.string.bind_email_success_change
                } else {
                    R.string.bind_email_success_bind
                }
                ToastHelper.showMessage(
                    this@BindEmailActivity,
                    getString(messageRes),
                    1500L
                )
                // The result is set before the delayed finish so the caller sees OK; the 800 ms
                // delay leaves the success toast visible before the screen closes.
                setResult(Activity.RESULT_OK)
                handler.postDelayed({
                    if (!isFinishing) finish()
                }, 800)
            }.onFailure { throwable ->
                Log.e(TAG, "bind-email verification failed", throwable)
                // Restores the label replaced by the loading text; enablement is recomputed rather
                // than forced on.
                binding.confirmButton.text = getString(R.string.bind_email_confirm_button)
                updateConfirmButtonEnabled()
                handleOtpError(
                    OtpErrorMapper.fromThrowable(throwable),
                    fallbackRes = R.string.otp_error_verify_failed
                )
            }
        }
    }

    /**
     * Maps an OtpError code to user feedback; unknown codes show the error's own message if
     * non-blank, otherwise the fallback string, which defaults to the verify-failed text.
     */
    private fun handleOtpError(
        error: OtpError,
        @StringRes fallbackRes: Int = R.string.otp_error_verify_failed
    ) {
        Log.w(TAG, "handleOtpError code=${error.code} field=${error.field}")
        when (error.code) {
            "otp/max-attempts" -> {
                showError(getString(R.string.otp_error_max_attempts))
                // Max attempts also starts a session cooldown, and the render that follows
                // switches the send button to its countdown.
                session.startCooldown(SystemClock.elapsedRealtime())
                renderSendButton()
            }
            "otp/invalid",
            "otp/not-found" -> {
                showError(getString(R.string.otp_error_expired))
                renderSendButton()
            }
            "email-otp/rate-limited" -> {
                showError(getString(R.string.otp_error_rate_limited))
            }
            "client/network" -> {
                // Network errors are split into timeout and general by a case-insensitive
                // substring check on the message.
                val timeoutMessage = error.message?.contains("timeout", ignoreCase = true) == true
                showError(
                    if (timeoutMessage) getString(R.string.error_timeout)
                    else getString(R.string.error_network)
                )
            }
            "email/rate-limited" -> {
                showError(getString(R.string.otp_error_rate_limited))
            }
            "email/already-bound-other-user" -> {
                // An address already bound to another user gets a dialog instead of a toast, and
                // the send button is refreshed.
                showBlockingDialog(getString(R.string.bind_email_error_already_bound))
                renderSendButton()
            }
            "validation/missing-email" -> {
                showError(getString(R.string.otp_error_missing_email))
                binding.emailInput.isActivated = true
                binding.emailInput.requestFocus()
            }
            "validation/invalid-email" -> {
                showError(getString(R.string.otp_error_invalid_email))
                binding.emailInput.isActivated = true
                binding.emailInput.requestFocus()
            }
            "validation/missing-code" -> {
                showError(getString(R.string.otp_error_missing_code))
                binding.emailOtpInput.requestFocus()
            }
            "validation/invalid-code" -> {
                showError(getString(R.string.otp_error_invalid_code))
                binding.emailOtpInput.requestFocus()
            }
            "client/server-error" -> {
                showError(getString(R.string.otp_error_server))
            }
            else -> {
                showError(
                    error.message?.takeIf { it.isNotBlank() }
                        ?: getString(fallbackRes)
                )
            }
        }
    }

    private fun showBlockingDialog(message: String) {
        // Skips the dialog once the activity is going away, since showing a window on a finishing
        // activity can fail.
        if (isFinishing || isDestroyed) return
        FigDialog.Builder(this)
            .setTitle(R.string.recording_notice_title)
            .setMessage(message)
            .setPrimaryAction(R.string.ok)
            .show()
    }

    private fun resetOtpStep() {
        binding.emailOtpInput.text?.clear()
    }

    /**
     * Fades a view to invisible and then marks it GONE; an already-gone view is left alone, and
     * any running animation is cancelled first.
     */
    private fun fadeOut(view: android.view.View, duration: Long = 180) {
        if (view.visibility == android.view.View.GONE) return
        view.animate().cancel()
        view.animate()
            .alpha(0f)
            .setDuration(duration)
            .withEndAction {
                view.visibility = android.view.View.GONE
                // Alpha is reset after hiding so the view is fully opaque when it is next made
                // visible.
                view.alpha = 1f
            }
            .start()
    }

    /**
     * Errors are shown as a toast and also written to the log.
     */
    private fun showError(message: String) {
        ToastHelper.showError(this, message)
        Log.w(TAG, "showError: $message")
    }

    private fun isSameEmail(left: String?, right: String?): Boolean =
        !left.isNullOrBlank() && !right.isNullOrBlank() &&
            left.trim().equals(right.trim(), ignoreCase = true)

    override fun onDestroy() {
        super.onDestroy()
        // Stops countdown ticks and drops the pending delayed finish so neither runs after
        // destruction.
        countdownTicker.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private const val TAG = "BindEmailActivity"
        const val EXTRA_CURRENT_EMAIL = "extra_current_email"
        const val REQUEST_CODE_BIND_EMAIL = 257
        private const val ACTION_IDEMPOTENT = "idempotent"

        /**
         * Builds the launch intent; the extra is added only for a non-blank email, so the screen
         * opens in bind mode otherwise.
         */
        fun newIntent(from: BaseActivity, currentEmail: String?): Intent {
            return Intent(from, BindEmailActivity::class.java).apply {
                if (!currentEmail.isNullOrBlank()) {
                    putExtra(EXTRA_CURRENT_EMAIL, currentEmail)
                }
            }
        }
    }
}
