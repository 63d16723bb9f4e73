/*
 * Lets a signed-in user delete their account after re-verifying with a code sent to a bound email
 * or phone, a Google ID token, or an Apple redirect ticket. On create it loads the bound
 * identities, which decide which of those paths are shown, and it retries that load on resume or
 * from a retry dialog until one load succeeds. Each path passes through a destructive confirm
 * dialog whose wording depends on whether a paid subscription is known, then calls
 * HybridAuthManager. Success clears local keys and user state and restarts at the login screen,
 * while failures map server error codes to toast messages. Code-sent state and the resend window
 * live in a ViewModel so they survive recreation, while the busy flags live on the activity
 * itself.
 */
package com.bravavio.aiows.android.auth.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.apple.AppleSignInFlow
import com.bravavio.aiows.android.auth.google.GoogleSignInException
import com.bravavio.aiows.android.auth.google.GoogleSignInFailureReason
import com.bravavio.aiows.android.auth.google.GoogleSignInPlatformProvider
import com.bravavio.aiows.android.auth.otp.AccountDeletionOtpViewModel
import com.bravavio.aiows.android.auth.otp.OtpCountdownTicker
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.otp.OtpResendWindow
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.KeyManager
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.utils.ActivityCollector
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.DeviceUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityAccountDeletionBinding
import com.bravavio.aiows.android.subscription.SubscriptionPlatformProvider
import com.bravavio.aiows.android.subscription.SubscriptionUiMapper
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withTimeoutOrNull

class AccountDeletionActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any listener or render runs, so every later method can use it
     * without a null check.
     */
    private lateinit var binding: ActivityAccountDeletionBinding
    private lateinit var authManager: HybridAuthManager

    /**
     * Resolved on first use in setupListeners and scoped to this activity. It keeps otpSent, the
     * masked target, the subscription flag and the resend window across configuration changes.
     */
    private val otpState by lazy { ViewModelProvider(this)[AccountDeletionOtpViewModel::class.java] }

    /**
     * The tick callback re-renders the send button only while the activity is alive. Each
     * renderSendButton call passes the fresh remaining time back to scheduleFor, so the tick and
     * the render keep feeding each other.
     */
    private val countdownTicker =
        OtpCountdownTicker {
            if (!isFinishing && !isDestroyed) renderSendButton()
        }
    /**
     * Starts as true so the send button is usable before identities load. It becomes false only
     * when a successful load finds neither an email nor a phone.
     */
    private var hasOtpIdentity = true
    private var googleBound = false
    private var appleBound = false
    /**
     * Set only by a successful load, and it gates the retry in onResume, so a failed load is
     * retried on the next resume.
     */
    private var identitiesLoaded = false
    /**
     * Drops a second launch while one load is in flight, for example when onResume and the retry
     * button fire close together.
     */
    private var identitiesLoading = false
    /**
     * Holds at most one failure dialog. While it is non-null, onResume does not start its own
     * reload, so the dialog's retry button stays the only trigger.
     */
    private var identitiesFailedDialog: FigDialog? = null
    /**
     * Blocks a second subscription check and a second confirm dialog when a Google or Apple button
     * is tapped twice.
     */
    private var oauthConfirmPending = false
    /**
     * Read by updateConfirmButtonEnabled to keep the confirm button disabled while a verification
     * request is running.
     */
    private var deletionVerifying = false
    /**
     * Tells renderDeletionMethods not to overwrite the send button's loading label while a send
     * request is still running.
     */
    private var deletionCodeSending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        binding = ActivityAccountDeletionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The base paddings are captured once, so each insets pass adds to the layout values
        // instead of stacking on its own result. For example, a top padding of 8 px with a 24 px
        // status bar gives 32 px on every pass, not 56 px on the second.
        val initialToolbarTopPadding = binding.toolbar.paddingTop
        val initialContentBottomPadding = binding.contentScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())

            // NOTE: Apply the top system-bar inset to the toolbar.
            binding.toolbar.setPadding(
                binding.toolbar.paddingLeft,
                initialToolbarTopPadding + systemBars.top,
                binding.toolbar.paddingRight,
                binding.toolbar.paddingBottom
            )

            // NOTE: Lift the scroll content above the IME or navigation bar inset,
            // whichever is larger.
            binding.contentScroll.setPadding(
                binding.contentScroll.paddingLeft,
                binding.contentScroll.paddingTop,
                binding.contentScroll.paddingRight,
                initialContentBottomPadding + maxOf(imeInsets.bottom, systemBars.bottom)
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        authManager = HybridAuthManager.getInstance(this)

        // Listeners and the initial render come first. The asynchronous identity load can then
        // hide or show sections once its result arrives.
        setupListeners()
        loadDeletionIdentities()
        ActivityInjector.onActivityPostCreated(this)
    }

    private fun setupListeners() {
        binding.backBtn.setOnClickListener { finish() }
        // The manage-subscription shortcut is shown only when the subscription platform reports
        // itself available.
        binding.manageSubscriptionButton.visibility =
            if (SubscriptionPlatformProvider.platform.isAvailable) View.VISIBLE else View.GONE
        binding.manageSubscriptionButton.setOnClickListener { openGooglePlaySubscriptions() }
        ClickEffectUtils.playClickEffect90(binding.sendCodeButton)
        binding.sendCodeButton.setOnClickListener { sendDeletionCode() }
        ClickEffectUtils.playClickEffect90(binding.confirmButton)
        binding.confirmButton.setOnClickListener {
            // The code is captured when the button is clicked, so later edits to the field do not
            // change what the dialog will verify.
            showFinalConfirmDialog(binding.codeInput.text.toString().trim())
        }
        ClickEffectUtils.playClickEffect90(binding.googleDeletionButton)
        binding.googleDeletionButton.setOnClickListener { showFinalConfirmGoogleDialog() }
        ClickEffectUtils.playClickEffect90(binding.appleDeletionButton)
        binding.appleDeletionButton.setOnClickListener { showFinalConfirmAppleDialog() }

        binding.codeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmButtonEnabled()
            }
        })
        // These initial renders come from ViewModel state, so after a recreation a sent code's
        // hint, the countdown and the subscription notice reappear.
        updateConfirmButtonEnabled()
        renderSentHint()
        renderSubscriptionNotice()
        renderSendButton()
    }

    private fun updateConfirmButtonEnabled() {
        val code = binding.codeInput.text?.toString().orEmpty()
        // All of these must hold: an email or phone is bound, a code was sent in this screen's
        // session, exactly 6 characters are entered, and no verification is in progress.
        // Whitespace counts toward length here, but the confirm click trims it.
        binding.confirmButton.isEnabled =
            hasOtpIdentity && code.length == CODE_LENGTH && otpState.otpSent && !deletionVerifying
    }

    /**
     * getBoundIdentities returns a Result. A success whose payload is null is treated as nothing
     * bound: hasOtpIdentity, googleBound and appleBound all become false. For example, an email of
     * "" with a non-blank phone still sets hasOtpIdentity to true.
     */
    private fun loadDeletionIdentities() {
        if (identitiesLoading) return
        identitiesLoading = true
        lifecycleScope.launch {
            val identities = authManager.getBoundIdentities()
            // The flag is cleared before the result is handled, so the failure dialog's retry can
            // start a new load right away.
            identitiesLoading = false
            identities.onSuccess {
                identitiesLoaded = true
                val email = it?.email
                val phone = it?.phone
                hasOtpIdentity = !email.isNullOrBlank() || !phone.isNullOrBlank()
                googleBound = it?.googleBound == true
                appleBound = it?.appleBound == true
                renderDeletionMethods()
                updateConfirmButtonEnabled()
            }.onFailure { throwable ->
                Log.w(TAG, "load deletion identities failed: ${throwable::class.java.simpleName}")
                // Failure leaves identitiesLoaded false, so the load is tried again on resume once
                // no failure dialog is showing.
                showIdentitiesLoadFailed()
            }
        }
    }

    private fun showIdentitiesLoadFailed() {
        // No dialog is shown on an activity that is going away, and a second failure does not
        // stack another dialog on top of the first.
        if (isFinishing || isDestroyed || identitiesFailedDialog != null) return
        val dialog =
            FigDialog.Builder(this)
                .setTitle(R.string.account_deletion_title)
                .setMessage(R.string.account_deletion_methods_load_failed)
                .setPrimaryAction(R.string.retry) { loadDeletionIdentities() }
                .setSecondaryAction(R.string.cancel)
                .show()
        // The identity check stops a stale dialog's dismiss from clearing a newer reference.
        // Clearing the field lets onResume reload again.
        dialog.setOnDismissListener {
            if (identitiesFailedDialog === dialog) identitiesFailedDialog = null
        }
        identitiesFailedDialog = dialog
    }

    /**
     * OTP input and confirm are hidden when no email or phone is bound. Google needs both a bound
     * account and an available sign-in provider; Apple needs only a binding. Each hint switches to
     * its "only" wording when that provider is the sole way left to delete.
     */
    private fun renderDeletionMethods() {
        val showGoogle = googleBound && GoogleSignInPlatformProvider.platform.isAvailable()
        binding.codeInputContainer.visibility = if (hasOtpIdentity) View.VISIBLE else View.GONE
        binding.confirmButton.visibility = if (hasOtpIdentity) View.VISIBLE else View.GONE
        renderSentHint()
        // This is skipped during a send so the button's loading label and disabled state survive a
        // late identity result.
        if (!deletionCodeSending) renderSendButton()
        binding.googleDeletionContainer.visibility = if (showGoogle) View.VISIBLE else View.GONE
        if (showGoogle) {
            binding.googleDeletionHint.text =
                getString(
                    if (hasOtpIdentity) {
                        R.string.account_deletion_google_hint
                    } else {
                        R.string.account_deletion_google_only_hint
                    },
                )
        }
        val showApple =
            appleBound
        binding.appleDeletionContainer.visibility = if (showApple) View.VISIBLE else View.GONE
        if (showApple) {
            binding.appleDeletionHint.text =
                getString(
                    if (hasOtpIdentity) {
                        R.string.account_deletion_apple_hint
                    } else {
                        R.string.account_deletion_apple_only_hint
                    },
                )
        }
    }

    /**
     * No request is sent without a bound email or phone. On success the server status sets the
     * subscription flag, otpSent and the masked target, and it starts the resend window on
     * elapsedRealtime, which is monotonic and unaffected by wall-clock changes.
     */
    private fun sendDeletionCode() {
        if (!hasOtpIdentity) return
        binding.sendCodeButton.isEnabled = false
        binding.sendCodeButton.text = getString(R.string.loading)
        deletionCodeSending = true
        lifecycleScope.launch {
            val result = authManager.startAccountDeletion()
            deletionCodeSending = false
            result.onSuccess { status ->
                val sentToMasked = status?.sentToMasked
                // This assignment can also reset the flag to false when the response reports no
                // active subscription or carries no status.
                otpState.hasActiveSubscription = status?.hasActiveSubscription == true
                renderSubscriptionNotice()
                Log.i(TAG, "Account deletion OTP sent")
                otpState.otpSent = true
                // A blank masked target is stored as null, so renderSentHint hides the hint
                // instead of showing an empty address.
                otpState.sentToMasked = sentToMasked?.takeIf { it.isNotBlank() }
                otpState.window.start(SystemClock.elapsedRealtime())
                updateConfirmButtonEnabled()
                renderSentHint()
                binding.codeInput.requestFocus()
                // Rendered after the window has started, so the button switches straight into its
                // countdown.
                renderSendButton()
            }.onFailure { throwable ->
                Log.e(TAG, "Failed to send account deletion OTP", throwable)
                // Restores the button's label and enabled state from the current window, replacing
                // the loading label set before the request.
                renderSendButton()
                // The send-specific fallback message is passed here; the verify path relies on the
                // default.
                handleOtpError(OtpErrorMapper.fromThrowable(throwable), R.string.otp_error_send_failed)
            }
        }
    }

    private fun showFinalConfirmDialog(code: String) {
        // The message uses active-subscription wording only when the ViewModel flag is true. Only
        // a send response or an OAuth-path subscription check sets that flag.
        FigDialog.Builder(this)
            .setTitle(R.string.account_deletion_confirm_title)
            .setMessage(
                if (otpState.hasActiveSubscription) {
                    R.string.account_deletion_confirm_active_subscription_message
                } else {
                    R.string.account_deletion_confirm_message
                },
            )
            .setPrimaryAction(R.string.confirm, tone = FigDialog.ActionTone.DESTRUCTIVE) {
                verifyDeletion(code)
            }
            .setSecondaryAction(R.string.cancel)
            .show()
    }

    /**
     * Tries the Play Store package first, then any app that can view the URL, and shows a toast
     * only when neither can handle it.
     */
    private fun openGooglePlaySubscriptions() {
        val subscriptionsUri = Uri.parse(GOOGLE_PLAY_SUBSCRIPTIONS_URL)
        val playIntent =
            Intent(Intent.ACTION_VIEW, subscriptionsUri)
                .setPackage("com.android.vending")

        try {
            startActivity(playIntent)
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, subscriptionsUri))
            } catch (_: ActivityNotFoundException) {
                ToastHelper.showMessage(
                    this,
                    getString(R.string.subscription_manage_no_handler),
                    2000L,
                )
            }
        }
    }

    private fun showFinalConfirmGoogleDialog() {
        // Both OAuth buttons share confirmOAuthDeletion and differ only in the step that runs
        // after the user confirms.
        confirmOAuthDeletion { verifyDeletionWithGoogle() }
    }

    private fun showFinalConfirmAppleDialog() {
        confirmOAuthDeletion { startAppleDeletionReauth() }
    }

    /**
     * NOTE: refreshes the subscription status (best effort, with a timeout) before
     * showing the final confirmation, so the warning reflects an active subscription.
     */
    private fun confirmOAuthDeletion(onConfirm: () -> Unit) {
        if (oauthConfirmPending) return
        oauthConfirmPending = true
        lifecycleScope.launch {
            val status =
                withTimeoutOrNull(SUBSCRIPTION_CHECK_TIMEOUT_MS) {
                    runCatching {
                        val envelope =
                            ApiClient.apiService.getSubscriptionStatus()
                                .subscribeOn(Schedulers.io())
                                .await()
                        if (envelope?.success == true) envelope.data else null
                    }.getOrNull()
                }
            // The flag is cleared before the finishing check, so an early return still leaves it
            // reset.
            oauthConfirmPending = false
            if (isFinishing || isDestroyed) return@launch

            // Only a paid result changes the flag, and it can only turn it on. A free or missing
            // status never clears a warning set earlier.
            if (status != null && SubscriptionUiMapper.mapPaid(status).isPaid) {
                otpState.hasActiveSubscription = true
                renderSubscriptionNotice()
            }

            FigDialog.Builder(this@AccountDeletionActivity)
                .setTitle(R.string.account_deletion_confirm_title)
                .setMessage(
                    if (otpState.hasActiveSubscription) {
                        R.string.account_deletion_confirm_active_subscription_message
                    } else {
                        R.string.account_deletion_confirm_message
                    },
                )
                .setPrimaryAction(R.string.confirm, tone = FigDialog.ActionTone.DESTRUCTIVE) {
                    onConfirm()
                }
                .setSecondaryAction(R.string.cancel)
                .show()
        }
    }

    /**
     * Marks verification busy and disables confirm before the request. Success hands off to
     * finishAfterDeletion, and failure restores the label and maps the error.
     */
    private fun verifyDeletion(code: String) {
        deletionVerifying = true
        binding.confirmButton.isEnabled = false
        binding.confirmButton.text = getString(R.string.loading)

        lifecycleScope.launch {
            val result = authManager.verifyAccountDeletion(code)
            result.onSuccess {
                Log.i(TAG, "Account deletion successful")
                finishAfterDeletion()
            }.onFailure { throwable ->
                Log.e(TAG, "Account deletion verification failed", throwable)
                deletionVerifying = false
                binding.confirmButton.text = getString(R.string.account_deletion_confirm_button)
                // Called after deletionVerifying is cleared, so confirm re-enables only if the
                // field still holds six characters and a code was sent.
                updateConfirmButtonEnabled()
                handleOtpError(OtpErrorMapper.fromThrowable(throwable), R.string.otp_error_verify_failed)
            }
        }
    }

    private fun verifyDeletionWithGoogle() {
        setGoogleDeletionLoading(true)
        lifecycleScope.launch {
            val tokenResult =
                GoogleSignInPlatformProvider.platform.getGoogleIdToken(this@AccountDeletionActivity)
            // A null token covers every way the token request can fail, including the user
            // cancelling. handleGoogleSignInFailure decides whether any message is shown.
            val token = tokenResult.getOrNull()
            if (token == null) {
                setGoogleDeletionLoading(false)
                handleGoogleSignInFailure(tokenResult.exceptionOrNull())
                return@launch
            }

            // The token's ID token and nonce are both sent for the server to check.
            authManager.verifyAccountDeletionWithGoogle(token.idToken, token.nonce).onSuccess {
                Log.i(TAG, "Account deletion by Google successful")
                finishAfterDeletion()
            }.onFailure { throwable ->
                setGoogleDeletionLoading(false)
                handleGoogleDeletionError(OtpErrorMapper.fromThrowable(throwable))
            }
        }
    }

    private fun setGoogleDeletionLoading(isLoading: Boolean) {
        binding.googleDeletionButton.isEnabled = !isLoading
        // While loading, the button is dimmed to 0.65 alpha and disabled, with its label swapped
        // for the loading text.
        binding.googleDeletionButton.alpha = if (isLoading) 0.65f else 1f
        binding.googleDeletionButtonText.text =
            getString(if (isLoading) R.string.loading else R.string.account_deletion_google_button)
    }

    /**
     * Start the Apple re-auth redirect. The loading state set here stays until
     * [onResume] consumes the redirect outcome.
     */
    private fun startAppleDeletionReauth() {
        setAppleDeletionLoading(true)
        val launched = AppleSignInFlow.start(this)
        // start returning false means no redirect was launched, so the loading state is undone
        // here instead of waiting for onResume.
        if (!launched) {
            setAppleDeletionLoading(false)
            showError(getString(R.string.apple_sign_in_no_browser))
        }
    }

    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        // The identity load is retried on each return to this screen until one succeeds, unless
        // the failure dialog is open and offering its own retry.
        if (!identitiesLoaded && identitiesFailedDialog == null) {
            loadDeletionIdentities()
        }
        // NOTE: consume the Apple redirect result for deletion re-authentication.
        val result = AppleSignInFlow.consumeResult(javaClass)
        // Only a Ticket continues to server verification. Pending, cancelled and failed outcomes
        // just clear the Apple loading state, and failure also shows an error.
        when (result) {
            AppleSignInFlow.RedirectOutcome.NonePending -> Unit
            AppleSignInFlow.RedirectOutcome.AwaitingRedirect,
            AppleSignInFlow.RedirectOutcome.Cancelled ->
                // NOTE: redirect still pending or dismissed — clear loading.
                setAppleDeletionLoading(false)

            is AppleSignInFlow.RedirectOutcome.Failed -> {
                setAppleDeletionLoading(false)
                showError(getString(R.string.apple_sign_in_failed))
            }

            is AppleSignInFlow.RedirectOutcome.Ticket -> verifyDeletionWithApple(result)
        }
        ActivityInjector.onActivityPostResumed(this)
    }

    private fun verifyDeletionWithApple(ticket: AppleSignInFlow.RedirectOutcome.Ticket) {
        // The loading state is set again here because a recreated activity's new binding starts
        // with the Apple button in its default state.
        setAppleDeletionLoading(true)
        lifecycleScope.launch {
            authManager
                .verifyAccountDeletionWithApple(
                    ticket = ticket.ticket,
                    rawNonce = ticket.rawNonce,
                    expectedState = ticket.expectedState,
                )
                .onSuccess {
                    Log.i(TAG, "Account deletion by Apple successful")
                    finishAfterDeletion()
                }.onFailure { throwable ->
                    setAppleDeletionLoading(false)
                    handleAppleDeletionError(OtpErrorMapper.fromThrowable(throwable))
                }
        }
    }

    private fun setAppleDeletionLoading(isLoading: Boolean) {
        binding.appleDeletionButton.isEnabled = !isLoading
        binding.appleDeletionButton.alpha = if (isLoading) 0.65f else 1f
        binding.appleDeletionButtonText.text =
            getString(if (isLoading) R.string.loading else R.string.account_deletion_apple_button)
    }

    private fun handleAppleDeletionError(error: OtpError) {
        // Bad request, ticket, token, authorization-code and state-mismatch codes all map to the
        // expired message, so the user is prompted to sign in with Apple again.
        val message =
            when (error.code) {
                "apple/invalid-request",
                "apple/invalid-ticket",
                "apple/invalid-token",
                "apple/invalid-authorization-code",
                "apple/state-mismatch",
                -> getString(R.string.apple_sign_in_expired)
                "apple/not-bound-current-user" ->
                    getString(R.string.account_deletion_apple_mismatch)
                "apple/not-configured" -> getString(R.string.apple_sign_in_server_unavailable)
                "apple/revoke-unavailable" ->
                    getString(R.string.account_deletion_apple_revoke_failed)
                "apple/token-service-unavailable" ->
                    getString(R.string.account_deletion_apple_revoke_failed)
                "apple/jwks-unavailable" -> getString(R.string.apple_sign_in_server_unavailable)
                "apple/replay-store-unavailable" -> getString(R.string.apple_sign_in_server_unavailable)
                "client/network" -> getString(R.string.error_network)
                "client/server-error" -> getString(R.string.apple_sign_in_server_unavailable)
                "client/phone-recording-active" -> getString(R.string.account_change_recording_active)
                else ->
                    error.message
                        ?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.otp_error_verify_failed)
            }
        showError(message)
    }

    private fun finishAfterDeletion() {
        // Local keys and user state are cleared before any screen closes, so the login screen
        // starts with no signed-in user.
        KeyManager.getInstance(applicationContext).clearAllKeys()
        HeraApp.getInstance().userId = null
        HeraApp.getInstance().clearLastAudioRecordData()
        ToastHelper.showMessage(this, getString(R.string.account_deletion_success), 2000L)
        // Every collected activity is finished before login is launched with the stable device id;
        // this activity also finishes itself afterwards.
        ActivityCollector.finishAll()
        val loginIntent = Intent(this, FirebaseLoginActivity::class.java)
        loginIntent.putExtra("device_id", DeviceUtils.getStableDeviceId(this))
        startActivity(loginIntent)
        finish()
    }

    private fun handleOtpError(error: OtpError, @StringRes fallbackRes: Int = R.string.otp_error_verify_failed) {
        Log.w(TAG, "handleOtpError code=${error.code} field=${error.field}")
        when (error.code) {
            "client/network" -> showError(
                error.message
                    ?.takeIf { it.contains("timeout", ignoreCase = true) }
                    ?.let { getString(R.string.error_timeout) }
                    ?: getString(R.string.error_network),
            )
            "client/phone-recording-active" -> showError(getString(R.string.account_change_recording_active))
            "validation/missing-code", "validation/invalid-code" -> {
                showError(getString(R.string.otp_error_invalid_code))
                // Focus returns to the code field so the user can retype the code.
                binding.codeInput.requestFocus()
            }
            "otp/invalid", "otp/not-found" -> {
                showError(getString(R.string.otp_error_expired))
                // The send button is re-rendered so the user can ask for a new code once any
                // window has run out.
                renderSendButton()
            }
            "otp/max-attempts" -> {
                showError(getString(R.string.otp_error_max_attempts))
                // Reaching the attempt limit restarts the resend window, forcing a full countdown
                // before another code can be requested.
                otpState.window.start(SystemClock.elapsedRealtime())
                renderSendButton()
            }
            "account-deletion/rate-limited" -> showError(getString(R.string.otp_error_rate_limited))
            "sms/rate-limited" -> showError(getString(R.string.otp_error_rate_limited))
            "sms/send-failed" -> showError(getString(R.string.otp_error_sms_send_failed))
            "sms/unsupported-region" -> showError(getString(R.string.otp_error_unsupported_region_deletion))
            "sms/network-error" -> showError(getString(R.string.otp_error_sms_network))
            "client/server-error" -> showError(getString(R.string.otp_error_server))
            else -> showError(error.message?.takeIf { it.isNotBlank() } ?: getString(fallbackRes))
        }
    }

    private fun handleGoogleSignInFailure(error: Throwable?) {
        // Cancelling is silent. A throwable that is not a GoogleSignInException, or no throwable
        // at all, gives a null reason and shows the invalid-response message.
        when ((error as? GoogleSignInException)?.reason) {
            GoogleSignInFailureReason.CANCELLED ->
                Unit

            null,
            GoogleSignInFailureReason.INVALID_RESPONSE,
            GoogleSignInFailureReason.UNKNOWN,
            ->
                showError(getString(R.string.google_sign_in_invalid_response))

            GoogleSignInFailureReason.NO_CREDENTIAL ->
                showError(getString(R.string.google_sign_in_no_account))

            GoogleSignInFailureReason.PROVIDER_UNAVAILABLE,
            GoogleSignInFailureReason.NOT_CONFIGURED,
            ->
                showError(getString(R.string.google_sign_in_unavailable))
        }
    }

    private fun handleGoogleDeletionError(error: OtpError) {
        // Google verify codes map to expired, server-unavailable or account-mismatch texts.
        // Anything unknown falls back to the server message, then to generic verify failure.
        val message =
            when (error.code) {
                "google/invalid-token" ->
                    getString(R.string.google_sign_in_expired)
                "google/not-configured" -> getString(R.string.google_sign_in_server_unavailable)
                "google/jwks-unavailable" -> getString(R.string.google_sign_in_server_unavailable)
                "google/not-bound-current-user" ->
                    getString(R.string.account_deletion_google_mismatch)
                "client/phone-recording-active" -> getString(R.string.account_change_recording_active)
                "client/network" -> getString(R.string.error_network)
                "client/server-error" -> getString(R.string.google_sign_in_server_unavailable)
                else ->
                    error.message
                        ?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.otp_error_verify_failed)
            }
        showError(message)
    }

    /**
     * Every error path shows its message as an error toast and also logs it.
     */
    private fun showError(message: String) {
        ToastHelper.showError(this, message)
        Log.w(TAG, "showError: $message")
    }

    private fun renderSendButton() {
        // The remaining time is measured on the same monotonic clock used to start the window.
        // While it is positive the button is disabled and shows the rounded-up seconds; once it
        // reaches zero or below, the enabled state follows hasOtpIdentity.
        val remaining = otpState.window.remainingMillis(SystemClock.elapsedRealtime())
        countdownTicker.scheduleFor(remaining)
        if (remaining > 0) {
            binding.sendCodeButton.isEnabled = false
            binding.sendCodeButton.isClickable = false
            binding.sendCodeButton.text =
                getString(R.string.otp_resend_countdown_fmt, OtpResendWindow.ceilSeconds(remaining))
        } else {
            binding.sendCodeButton.isEnabled = hasOtpIdentity
            binding.sendCodeButton.isClickable = hasOtpIdentity
            binding.sendCodeButton.text = getString(R.string.account_deletion_send_code)
        }
    }

    private fun renderSentHint() {
        val masked = otpState.sentToMasked
        // The hint shows only once a send has stored a masked target, and it stays hidden after a
        // send whose target was blank.
        if (masked.isNullOrBlank()) {
            binding.sentHint.visibility = View.GONE
        } else {
            binding.sentHint.text = getString(R.string.account_deletion_sent_fmt, masked)
            binding.sentHint.visibility = View.VISIBLE
        }
    }

    private fun renderSubscriptionNotice() {
        // The notice switches to active-subscription text whenever the ViewModel flag is true,
        // including when the flag was set by an OAuth-path check.
        binding.subscriptionDeletionNotice.setText(
            if (otpState.hasActiveSubscription) {
                R.string.account_deletion_active_subscription_notice
            } else {
                R.string.account_deletion_subscription_notice
            },
        )
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        // The retry dialog is dismissed and its reference dropped before teardown, so it does not
        // outlive the activity window.
        identitiesFailedDialog?.dismiss()
        identitiesFailedDialog = null
        super.onDestroy()
        // Cancelling stops further ticks; the ticker's callback also checks isDestroyed.
        countdownTicker.cancel()
        // NOTE: abandon an uncollected in-flight Apple re-auth redirect only on a real
        // finish, not on a configuration-change recreation.
        if (isFinishing) AppleSignInFlow.abandon(javaClass)
        ActivityInjector.onActivityPostDestroyed(this)
    }

    /**
     * The remaining lifecycle overrides only wrap their super calls in ActivityInjector pre and
     * post hooks, the same bracketing used in onCreate, onResume and onDestroy.
     */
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

    companion object {
        private const val TAG = "AccountDeletionActivity"
        /**
         * The subscription check gets five seconds before the confirm dialog falls back to the
         * known flag, and a code must be exactly six characters to enable confirm.
         */
        private const val SUBSCRIPTION_CHECK_TIMEOUT_MS = 5_000L
        private const val GOOGLE_PLAY_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions"
        private const val CODE_LENGTH = 6
    }
}
