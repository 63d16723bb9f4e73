/*
 * Loads the signed-in user's bound identities, shows them, and drives binding, changing and
 * unbinding of email, phone, Google and Apple. onCreate pins the account token and the API base
 * URL. Identity loads, identity clicks and onResume recheck both and close the page once either
 * has changed. Status data flows from loadIdentityStatus or a bind/unbind response into
 * applyIdentityStatus, which fills the current* fields and rows; renderIdentityRead then enables
 * rows from AccountIdentityReadState. Email and phone use their own screens, Google binds in a
 * coroutine, and Apple uses an external flow read back in onResume. Bind errors go through a
 * per-provider ThirdPartyBindStateMachine.
 */
package com.bravavio.aiows.android.home.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.aliyun.emas.apm.performance.ActivityInjector
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.apple.AppleSignInFlow
import com.bravavio.aiows.android.auth.google.GoogleSignInException
import com.bravavio.aiows.android.auth.google.GoogleSignInFailureReason
import com.bravavio.aiows.android.auth.google.GoogleSignInPlatformProvider
import com.bravavio.aiows.android.auth.identity.ThirdPartyBindStateMachine
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.auth.view.AccountDeletionActivity
import com.bravavio.aiows.android.auth.view.BindEmailActivity
import com.bravavio.aiows.android.auth.view.BindPhoneActivity
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.IdentitiesData
import com.bravavio.aiows.android.common.utils.PhoneDisplay
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityAccountSettingsBinding
import com.bravavio.aiows.android.databinding.SheetAccountAppleBinding
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Account settings page.
 *
 * Shows registration method + bound accounts (Email, Phone, Google, Apple) and
 * account deletion entry. Email/Phone rows navigate to their own verification pages.
 */
class AccountSettingsActivity : BaseActivity() {

    companion object {
        private const val TAG = "AccountSettingsActivity"
    }

    private lateinit var binding: ActivityAccountSettingsBinding

    /**
     * Last bound values from an applied identity status, with blank strings stored as null. The
     * email and phone values are passed to their bind screens. The Google and Apple pairs decide
     * row text and which dialog a click opens.
     */
    private var currentBoundEmail: String? = null
    private var currentBoundPhone: String? = null
    private var currentGoogleBound = false
    private var currentGoogleEmail: String? = null
    private var currentAppleBound = false
    private var currentAppleEmail: String? = null
    /**
     * Token captured in onCreate for the signed-in user. It stays null when there was no
     * refreshable session, which makes identityContextIsCurrent false and closes the page at the
     * first check.
     */
    private var pageAccount: AccountEpochToken? = null
    /**
     * Holds loading and failure flags, the latest snapshot and whether rows may be managed.
     * loadIdentityStatus drives it through begin/complete, and renderIdentityRead reads it.
     */
    private val identityRead = AccountIdentityReadState()
    /**
     * API base URL recorded in onCreate. A different ApiClient.BASE_URL later counts as a changed
     * context.
     */
    private var pageEnvironment = ""
    /**
     * Set at start from the platform check, and set again after a provider-unavailable or
     * not-configured sign-in failure. It hides the Google row unless Google is bound, and it
     * limits the manage dialog to unbinding.
     */
    private var googleAuthorizationUnavailable = false
    /**
     * Each provider gets its own machine and error code string. They are created once per page, so
     * state set by begin() is still there when a bind error or an Apple redirect result comes
     * back.
     */
    private val googleBindFlow = ThirdPartyBindStateMachine("google/already-bound-other-user")
    private val appleBindFlow = ThirdPartyBindStateMachine("apple/already-bound-other-user")

    /**
     * True only when the base URL equals the one recorded in onCreate and pageAccount is non-null
     * and still accepted by AccountEpochGates. A null pageAccount yields null == true, which is
     * false.
     */
    private fun identityContextIsCurrent(): Boolean =
        pageEnvironment == ApiClient.BASE_URL &&
            pageAccount?.let { AccountEpochGates.get(this).isTokenValid(it) } == true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pre hook runs before super.onCreate and the post hook runs at the very end, matching
        // the pairing in the other lifecycle overrides.
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Checked once here. A true value hides the Google row until a Google identity is reported
        // as bound.
        googleAuthorizationUnavailable = !GoogleSignInPlatformProvider.platform.isAuthorizationAvailable(this)

        // Edge-to-edge insets handling
        val toolbarInitialPadding = binding.toolbar.paddingTop
        // Initial paddings are captured once, so each inset pass sets base plus inset instead of
        // adding to an already padded value. For example, a toolbar top of 8 with a 24 status bar
        // stays 32 on every pass.
        val scrollInitialPadding = binding.settingsScroll.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.setPadding(
                binding.toolbar.paddingLeft,
                toolbarInitialPadding + systemBars.top,
                binding.toolbar.paddingRight,
                binding.toolbar.paddingBottom
            )
            binding.settingsScroll.setPadding(
                binding.settingsScroll.paddingLeft,
                binding.settingsScroll.paddingTop,
                binding.settingsScroll.paddingRight,
                scrollInitialPadding + systemBars.bottom
            )
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }

        // The token must be captured before the first load, because loadIdentityStatus needs
        // pageAccount to pass identityContextIsCurrent.
        pageAccount = HybridAuthManager.getInstance(this)
            .getRefreshableSession()
            ?.userId
            ?.let { AccountEpochGates.get(this).capture(AccountEpochGates.fingerprintFor(it)) }
        pageEnvironment = ApiClient.BASE_URL
        initViews()
        binding.identityReadRetry.setOnClickListener { loadIdentityStatus() }
        // Renders the empty loading/unknown state before the first request starts.
        renderIdentityRead()
        loadIdentityStatus()
        ActivityInjector.onActivityPostCreated(this)
    }

    /**
     * Gate for identity-changing clicks. A stale context closes the page. Without a manageable
     * read it only re-renders, so the disabled rows and the error/retry state are shown and
     * nothing opens.
     */
    private fun mayManageIdentity(): Boolean {
        if (!identityContextIsCurrent()) {
            finish()
            return false
        }
        if (!identityRead.canManage) {
            renderIdentityRead()
            return false
        }
        return true
    }

    private fun initViews() {
        binding.backBtn.setOnClickListener { finish() }

        // Email Row
        binding.btnBindEmail.setOnClickListener {
            if (!mayManageIdentity()) return@setOnClickListener
            // This request code must match the one handled in onActivityResult. The current email
            // is passed in and is null when unbound.
            startActivityForResult(
                BindEmailActivity.newIntent(this, currentBoundEmail),
                257
            )
        }

        // Phone row
        binding.btnBindPhone.setOnClickListener {
            if (!mayManageIdentity()) return@setOnClickListener
            startActivityForResult(
                BindPhoneActivity.newIntent(this, currentBoundPhone),
                256
            )
        }

        // This runs before any data arrives, so at this point the row is hidden only when Google
        // authorization was found unavailable.
        updateGoogleRowVisibility()
        binding.btnBindGoogle.setOnClickListener { onGoogleRowClicked() }

        // Apple Bind
        binding.btnBindApple.setOnClickListener {
            if (!mayManageIdentity()) return@setOnClickListener
            showBindAppleDialog()
        }

        // Account deletion
        binding.btnDeleteAccount.setOnClickListener {
            // Deletion opens without the mayManageIdentity gate, so it is reachable even while the
            // identity read has failed.
            startActivity(Intent(this, AccountDeletionActivity::class.java))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from the email or phone screen triggers a reload. Any other result keeps
        // the status already shown.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                257,
                256 -> {
                    loadIdentityStatus()
                }
            }
        }
    }

    private fun renderIdentityRead() {
        // Rows are enabled only with a manageable read and a current context.
        val enabled = identityRead.canManage && identityContextIsCurrent()
        listOf(binding.btnBindEmail, binding.btnBindPhone, binding.btnBindGoogle, binding.btnBindApple).forEach {
            it.isEnabled = enabled
        }
        binding.identityReadError.visibility = if (identityRead.failed) View.VISIBLE else View.GONE
        binding.identityReadRetry.isEnabled = !identityRead.loading
        // Without a snapshot, all four status rows show loading or unknown. Once a snapshot
        // exists, they keep the text applyIdentityStatus last wrote, even during a later refresh
        // or after a failed one.
        if (identityRead.snapshot == null) {
            val status = if (identityRead.loading) {
                R.string.settings_bind_phone_status_loading
            } else {
                R.string.identity_read_unknown
            }
            listOf(binding.tvEmailStatus, binding.tvBindPhoneStatus, binding.tvGoogleStatus, binding.tvAppleStatus).forEach {
                it.setText(status)
            }
        }
        // The error text tells a failed first load apart from a failed refresh that leaves older
        // data on screen.
        binding.identityReadErrorText.setText(
            if (identityRead.snapshot == null) R.string.identity_read_failed else R.string.identity_refresh_failed
        )
    }

    private fun loadIdentityStatus() {
        if (!identityContextIsCurrent()) {
            finish()
            return
        }
        // begin() returns null when identityRead will not start a read, and then nothing happens.
        // Otherwise the ticket identifies this request when it completes.
        val ticket = identityRead.begin() ?: return
        renderIdentityRead()
        lifecycleScope.launch {
            // Uses the page's captured token rather than whatever session is current, so the read
            // stays tied to the page owner.
            val token = pageAccount
            val result = HybridAuthManager.getInstance(this@AccountSettingsActivity).getBoundIdentities(token)
            // The context is checked again after the suspending call, because the account or
            // environment may have changed while the request ran.
            if (!identityContextIsCurrent()) {
                finish()
                return@launch
            }
            // A success whose userId fingerprints to an owner other than pageAccount's becomes a
            // failure. A status without a userId is accepted as it is.
            val checkedResult = result.exceptionOrNull()?.let { Result.failure(it) } ?: run {
                val status = result.getOrThrow()
                val owner = status.userId?.let(AccountEpochGates::fingerprintFor)
                if (owner == null || owner == pageAccount?.ownerFingerprint) Result.success(status)
                else Result.failure(IllegalStateException("Identity owner changed"))
            }
            // complete returns false for a ticket it no longer accepts, and then the result is
            // dropped without touching the UI.
            if (!identityRead.complete(ticket, checkedResult)) return@launch
            checkedResult.getOrNull()?.let(::applyIdentityStatus)
            renderIdentityRead()
        }
    }

    /**
     * Shared by the load path and by bind/unbind responses. The context and owner checks are
     * repeated here because those responses bypass loadIdentityStatus. A mismatched owner returns
     * silently, leaving the view and identityRead unchanged.
     */
    private fun applyIdentityStatus(status: IdentitiesData) {
        if (!identityContextIsCurrent()) {
            finish()
            return
        }
        val owner = status.userId?.let(AccountEpochGates::fingerprintFor)
        if (owner != null && owner != pageAccount?.ownerFingerprint) return
        identityRead.authoritative(status)

        // Locale.ROOT keeps lowercasing independent of the device language, so "EMAIL_OTP" matches
        // "email_otp". An unrecognised or null method hides the registration card.
        val authMethodKey = when (status.authMethod?.lowercase(Locale.ROOT)) {
            "email_otp" -> R.string.account_review_method_email
            "sms_otp" -> R.string.account_review_method_phone
            "google" -> R.string.account_review_method_google
            "apple" -> R.string.account_review_method_apple
            else -> null
        }
        binding.registrationCard.visibility = if (authMethodKey == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
        authMethodKey?.let { binding.tvRegistrationMethod.setText(it) }

        // Email status
        currentBoundEmail = status.email?.takeIf { it.isNotBlank() }
        // A null email shows the unbound text through maskEmailForDisplay.
        binding.tvEmailStatus.text = maskEmailForDisplay(currentBoundEmail)

        // Phone status
        currentBoundPhone = status.phone?.takeIf { it.isNotBlank() }
        // A bound phone shows the masked national form. If PhoneDisplay cannot format it, the
        // generic link label is used. No phone shows the unbound text.
        binding.tvBindPhoneStatus.text = currentBoundPhone?.let {
            PhoneDisplay.maskedNational(it) ?: getString(R.string.my_account_link_phone)
        } ?: getString(R.string.settings_bind_phone_unbound)

        // Only an explicit true counts as bound; null and false both leave the flag unset.
        currentGoogleBound = status.googleBound == true
        currentGoogleEmail = status.googleEmail?.takeIf { it.isNotBlank() }
        // Recomputed because a newly bound Google identity makes the row visible even when
        // authorization is unavailable.
        updateGoogleRowVisibility()
        binding.tvGoogleStatus.text = googleStatusText()

        // Apple status
        currentAppleBound = status.appleBound == true
        currentAppleEmail = status.appleEmail?.takeIf { it.isNotBlank() }
        binding.tvAppleStatus.text = appleStatusText()
        // The final render can enable the rows now that identityRead holds this snapshot.
        renderIdentityRead()
    }

    private fun updateGoogleRowVisibility() {
        // Hide the Google row when authorization is unavailable and no Google
        // identity is bound yet.
        val showGoogleRow = !googleAuthorizationUnavailable || currentGoogleBound
        // Example: unavailable=true and bound=false hides both the divider and the row, while
        // bound=true keeps them so the identity can still be unbound.
        binding.dividerBindGoogle.visibility = if (showGoogleRow) View.VISIBLE else View.GONE
        binding.btnBindGoogle.visibility = if (showGoogleRow) View.VISIBLE else View.GONE
    }

    private fun onGoogleRowClicked() {
        if (!mayManageIdentity()) return
        // A bound Google identity opens the manage actions; otherwise the bind prompt opens.
        if (currentGoogleBound) showGoogleAccountActions() else showBindGoogleDialog()
    }

    private fun showGoogleAccountActions() {
        // Without authorization only unbinding is offered, because changing runs beginGoogleBind,
        // which needs a new Google sign-in.
        if (googleAuthorizationUnavailable) {
            FigDialog.Builder(this)
                .setTitle(getString(R.string.account_identity_manage_title, "Google"))
                .setMessage(R.string.account_identity_google_change_unavailable_message)
                .setPrimaryAction(R.string.account_identity_unbind, FigDialog.ActionTone.DESTRUCTIVE) {
                    showUnbindGoogleConfirmation()
                }
                .setSecondaryAction(R.string.cancel)
                .show()
            return
        }
        FigDialog.Builder(this)
            .setTitle(getString(R.string.account_identity_manage_title, "Google"))
            .setMessage(getString(R.string.account_identity_manage_message, "Google"))
            .setPrimaryAction(R.string.account_identity_change) { beginGoogleBind() }
            .setSecondaryAction(R.string.account_identity_unbind, FigDialog.ActionTone.DESTRUCTIVE) {
                showUnbindGoogleConfirmation()
            }
            .show()
    }

    private fun showBindGoogleDialog() {
        FigDialog.Builder(this)
            .setTitle(R.string.bind_google_title)
            .setMessage(R.string.bind_google_message)
            .setPrimaryAction(R.string.confirm) { beginGoogleBind() }
            .setSecondaryAction(R.string.cancel)
            .show()
    }

    private fun beginGoogleBind() {
        // begin() starts a new attempt in the state machine and returns the Authorize effect whose
        // flags go into the bind request.
        authorizeGoogle(googleBindFlow.begin())
    }

    /**
     * Also the restart point after a transfer confirmation or a concurrent-change retry, which
     * pass in an effect from the state machine. The button stays disabled for the whole
     * token-plus-bind sequence, and every completion path re-enables it.
     */
    internal fun authorizeGoogle(effect: ThirdPartyBindStateMachine.Effect.Authorize) {
        binding.btnBindGoogle.isEnabled = false
        binding.tvGoogleStatus.text = getString(R.string.logging_in)

        lifecycleScope.launch {
            GoogleSignInPlatformProvider.platform
                .getGoogleIdToken(this@AccountSettingsActivity)
                .onFailure { error ->
                    binding.btnBindGoogle.isEnabled = true
                    binding.tvGoogleStatus.text = googleStatusText()
                    // Token failures go to onAuthorizationFailed. Failures of the bind call itself
                    // go through onBindError in handleGoogleBindError instead.
                    googleBindFlow.onAuthorizationFailed()
                    handleGoogleSignInFailure(error)
                }
                .onSuccess { result ->
                    HybridAuthManager.getInstance(this@AccountSettingsActivity)
                        .bindGoogleAccount(
                            idToken = result.idToken,
                            nonce = result.nonce,
                            transferFromOtherAccount = effect.flags.transferFromOtherAccount,
                            acceptOtherAccountCannotSignIn = effect.flags.acceptOtherAccountCannotSignIn
                        )
                        .onSuccess { data ->
                            binding.btnBindGoogle.isEnabled = true
                            googleBindFlow.onSuccess()
                            ToastHelper.showMessage(
                                this@AccountSettingsActivity,
                                getString(R.string.bind_google_success)
                            )
                            // Uses the identities embedded in the response when present, which
                            // avoids a second request; otherwise it reloads.
                            if (data.identities != null) applyIdentityStatus(data.identities)
                            else loadIdentityStatus()
                        }
                        .onFailure { error ->
                            binding.btnBindGoogle.isEnabled = true
                            binding.tvGoogleStatus.text = googleStatusText()
                            // The status text is restored before the error handler may open a
                            // confirmation or retry dialog.
                            handleGoogleBindError(OtpErrorMapper.fromThrowable(error))
                        }
                }
        }
    }

    private fun showUnbindGoogleConfirmation() =
        showUnbindConfirmation("Google", ::unbindGoogleAccount)

    /**
     * Internal and passed as the retry callback for a concurrent-change retry. The status shows
     * the unbinding text until the call completes.
     */
    internal fun unbindGoogleAccount() {
        binding.btnBindGoogle.isEnabled = false
        binding.tvGoogleStatus.text = getString(R.string.account_identity_unbinding)
        lifecycleScope.launch {
            HybridAuthManager.getInstance(this@AccountSettingsActivity)
                .unbindGoogleAccount()
                .onSuccess { data ->
                    binding.btnBindGoogle.isEnabled = true
                    ToastHelper.showMessage(
                        this@AccountSettingsActivity,
                        getString(R.string.account_identity_unbind_success, "Google")
                    )
                    if (data.identities != null) applyIdentityStatus(data.identities)
                    else loadIdentityStatus()
                }
                .onFailure { error ->
                    binding.btnBindGoogle.isEnabled = true
                    binding.tvGoogleStatus.text = googleStatusText()
                    handleUnbindError("Google", OtpErrorMapper.fromThrowable(error), ::unbindGoogleAccount)
                }
        }
    }

    /**
     * Bound when either the flag is true or a Google email is known, so the email alone is enough.
     */
    private fun googleStatusText(): String =
        if (currentGoogleBound || currentGoogleEmail != null) getString(R.string.settings_google_bound)
        else getString(R.string.settings_google_unbound)

    private fun appleStatusText(): String =
        if (currentAppleBound || currentAppleEmail != null) getString(R.string.settings_apple_bound)
        else getString(R.string.settings_apple_unbound)

    private fun showBindAppleDialog() {
        val sheetBinding = SheetAccountAppleBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this, R.style.Theme_AIOws_BottomSheet)
        // Same rule as appleStatusText: a known Apple email counts as bound even if the flag is
        // false.
        val appleBound = currentAppleBound || currentAppleEmail != null
        dialog.setContentView(sheetBinding.root)
        // When bound, the sheet becomes a manage sheet with a title, explanation, masked identity
        // and an unbind button. When unbound, the default layout is kept and only the primary
        // button is wired.
        if (appleBound) {
            sheetBinding.appleSheetTitle.text = getString(R.string.account_identity_manage_title, "Apple")
            sheetBinding.appleSheetDescription.setText(R.string.account_review_apple_bound_explanation)
            sheetBinding.appleSheetIdentity.text = getString(
                R.string.account_review_apple_identity_message,
                currentAppleEmail?.let(::maskEmailForDisplay) ?: getString(R.string.settings_apple_bound)
            )
            sheetBinding.appleSheetIdentity.visibility = View.VISIBLE
            sheetBinding.appleSheetPrimary.setText(R.string.account_review_apple_change)
            sheetBinding.appleSheetUnbind.visibility = View.VISIBLE
            sheetBinding.appleSheetUnbind.setOnClickListener {
                dialog.dismiss()
                showUnbindAppleConfirmation()
            }
        }
        // The primary button always starts a new bind, which acts as "change" for a bound account.
        // The sheet is dismissed first.
        sheetBinding.appleSheetPrimary.setOnClickListener {
            dialog.dismiss()
            beginAppleBind()
        }
        dialog.show()
    }

    private fun beginAppleBind() {
        startBindApple(appleBindFlow.begin())
    }

    /**
     * start returns false when the flow cannot be launched. In that case the state machine and UI
     * are rolled back and a no-browser error is shown. On true, the row stays in the logging-in
     * state until onResume consumes a result.
     */
    internal fun startBindApple(effect: ThirdPartyBindStateMachine.Effect.Authorize) {
        binding.btnBindApple.isEnabled = false
        binding.tvAppleStatus.text = getString(R.string.logging_in)

        if (!AppleSignInFlow.start(this, effect.flags)) {
            appleBindFlow.onAuthorizationFailed()
            binding.btnBindApple.isEnabled = true
            binding.tvAppleStatus.text = appleStatusText()
            ToastHelper.showError(this, getString(R.string.apple_sign_in_no_browser))
        }
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        super.onDestroy()
        // Drop the in-flight Apple bind attempt only when this activity
        // instance is truly finishing, never on a configuration change.
        if (isFinishing) {
            AppleSignInFlow.abandon(this::class.java)
        }
        ActivityInjector.onActivityPostDestroyed(this)
    }

    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()

        // Checked before consuming the Apple result, so a stale page closes without reading any
        // pending result.
        if (!identityContextIsCurrent()) {
            finish()
            // The post-resume hook still runs on this early exit, keeping the pre/post calls
            // paired.
            ActivityInjector.onActivityPostResumed(this)
            return
        }

        // Handle any pending Apple Sign-In redirect result for this page.
        when (val outcome = AppleSignInFlow.consumeResult(this::class.java)) {
            AppleSignInFlow.RedirectOutcome.NonePending -> Unit

            // Still waiting for the redirect. The machine is told so, and the row is re-enabled
            // meanwhile.
            AppleSignInFlow.RedirectOutcome.AwaitingRedirect -> {
                appleBindFlow.onAuthorizationAwaiting()
                resetAppleBindUi()
            }

            AppleSignInFlow.RedirectOutcome.Cancelled -> {
                appleBindFlow.onAuthorizationFailed()
                resetAppleBindUi()
            }

            is AppleSignInFlow.RedirectOutcome.Failed -> {
                appleBindFlow.onAuthorizationFailed()
                resetAppleBindUi()
                ToastHelper.showError(this, getString(R.string.apple_sign_in_failed))
            }

            is AppleSignInFlow.RedirectOutcome.Ticket -> completeBindApple(outcome)
        }

        ActivityInjector.onActivityPostResumed(this)
    }

    private fun resetAppleBindUi() {
        binding.btnBindApple.isEnabled = true
        binding.tvAppleStatus.text = appleStatusText()
    }

    private fun completeBindApple(ticket: AppleSignInFlow.RedirectOutcome.Ticket) {
        // The state machine is resumed from the flags stored with the ticket, and the same flags
        // are sent to bindAppleAccount below.
        appleBindFlow.resume(ticket.bindAttemptFlags)
        binding.btnBindApple.isEnabled = false
        binding.tvAppleStatus.text = getString(R.string.logging_in)

        lifecycleScope.launch {
            HybridAuthManager.getInstance(this@AccountSettingsActivity)
                .bindAppleAccount(
                    ticket = ticket.ticket,
                    rawNonce = ticket.rawNonce,
                    expectedState = ticket.expectedState,
                    transferFromOtherAccount = ticket.bindAttemptFlags.transferFromOtherAccount,
                    acceptOtherAccountCannotSignIn = ticket.bindAttemptFlags.acceptOtherAccountCannotSignIn
                )
                .onSuccess { data ->
                    binding.btnBindApple.isEnabled = true
                    appleBindFlow.onSuccess()
                    ToastHelper.showMessage(
                        this@AccountSettingsActivity,
                        getString(R.string.bind_apple_success)
                    )
                    if (data.identities != null) applyIdentityStatus(data.identities)
                    else loadIdentityStatus()
                }
                .onFailure { error ->
                    binding.btnBindApple.isEnabled = true
                    binding.tvAppleStatus.text = appleStatusText()
                    // As with Google, bind-call failures go to onBindError through
                    // handleBindStateError. Only failures before a ticket exists reach
                    // onAuthorizationFailed.
                    handleAppleBindError(OtpErrorMapper.fromThrowable(error))
                }
        }
    }

    private fun showUnbindAppleConfirmation() =
        showUnbindConfirmation("Apple", ::unbindAppleAccount)

    internal fun unbindAppleAccount() {
        binding.btnBindApple.isEnabled = false
        binding.tvAppleStatus.text = getString(R.string.account_identity_unbinding)
        lifecycleScope.launch {
            HybridAuthManager.getInstance(this@AccountSettingsActivity)
                .unbindAppleAccount()
                .onSuccess { data ->
                    binding.btnBindApple.isEnabled = true
                    ToastHelper.showMessage(
                        this@AccountSettingsActivity,
                        getString(R.string.account_identity_unbind_success, "Apple")
                    )
                    if (data.identities != null) applyIdentityStatus(data.identities)
                    else loadIdentityStatus()
                }
                .onFailure { error ->
                    binding.btnBindApple.isEnabled = true
                    binding.tvAppleStatus.text = appleStatusText()
                    handleUnbindError("Apple", OtpErrorMapper.fromThrowable(error), ::unbindAppleAccount)
                }
        }
    }

    private fun handleAppleBindError(error: OtpError) {
        handleBindStateError("Apple", error, appleBindFlow, ::startBindApple) {
            showAppleBindFallbackError(error)
        }
    }

    private fun showAppleBindFallbackError(error: OtpError) {
        // Codes are matched as exact strings. For example, "apple/state-mismatch" gives the
        // expired text and "client/network" gives the network text. An unknown code uses the
        // server message if it is non-blank, else the generic failure text.
        val msg = when (error.code) {
            "apple/not-configured" -> getString(R.string.apple_sign_in_server_unavailable)
            "apple/invalid-token", "apple/invalid-ticket", "apple/invalid-request" ->
                getString(R.string.apple_sign_in_expired)

            "apple/jwks-unavailable", "apple/replay-store-unavailable" ->
                getString(R.string.apple_sign_in_server_unavailable)

            "apple/state-mismatch" -> getString(R.string.apple_sign_in_expired)

            // Network / gateway failures.
            "client/network", "client/server-error" -> when (error.code) {
                "client/network" -> getString(R.string.error_network)
                else -> getString(R.string.apple_sign_in_server_unavailable)
            }

            // Fallback: use the API-carried message when available.
            else -> error.message?.takeIf { it.isNotBlank() }
                ?: getString(R.string.apple_sign_in_failed)
        }
        ToastHelper.showError(this, msg)
    }

    private fun handleGoogleSignInFailure(error: Throwable?) {
        // A throwable that is not a GoogleSignInException, or a null error, maps to the
        // invalid-response toast. User cancellation shows nothing.
        when ((error as? GoogleSignInException)?.reason) {
            GoogleSignInFailureReason.CANCELLED -> Unit
            GoogleSignInFailureReason.NO_CREDENTIAL -> {
                ToastHelper.showError(this, getString(R.string.google_sign_in_no_account))
            }
            // The flag set below changes row visibility only at the next updateGoogleRowVisibility
            // call, which runs when an identity status is applied.
            GoogleSignInFailureReason.PROVIDER_UNAVAILABLE, GoogleSignInFailureReason.NOT_CONFIGURED -> {
                // Remember that Google authorization is unavailable on this device.
                googleAuthorizationUnavailable = true
                ToastHelper.showError(this, getString(R.string.google_sign_in_unavailable))
            }
            GoogleSignInFailureReason.INVALID_RESPONSE,
            GoogleSignInFailureReason.UNKNOWN,
            null -> ToastHelper.showError(this, getString(R.string.google_sign_in_invalid_response))
        }
    }

    private fun handleGoogleBindError(error: OtpError) {
        handleBindStateError("Google", error, googleBindFlow, ::authorizeGoogle) {
            showGoogleBindFallbackError(error)
        }
    }

    private fun showGoogleBindFallbackError(error: OtpError) {
        // Exact-match mapping. A missing or blank server message falls back to the
        // invalid-response text.
        val message = when (error.code) {
            "google/not-configured" -> getString(R.string.google_sign_in_server_unavailable)
            "google/invalid-token" -> getString(R.string.google_sign_in_expired)
            "google/jwks-unavailable" -> getString(R.string.google_sign_in_server_unavailable)
            "client/network" -> getString(R.string.error_network)
            "client/server-error" -> getString(R.string.google_sign_in_server_unavailable)
            else -> error.message?.takeIf { it.isNotBlank() }
                ?: getString(R.string.google_sign_in_invalid_response)
        }
        ToastHelper.showError(this, message)
    }

    /**
     * Dialogs are skipped once the activity is finishing or destroyed, for example when a response
     * arrives after the user left the page.
     */
    private fun canShowDialog(): Boolean = !isFinishing && !isDestroyed

    /**
     * Asks the provider's state machine how to handle a bind error code. Confirm opens the
     * transfer or lockout dialog. Authorize offers a retry that reruns startBind with that effect.
     * Unhandled shows the provider's fallback toast.
     */
    private fun handleBindStateError(
        provider: String,
        error: OtpError,
        bindFlow: ThirdPartyBindStateMachine,
        startBind: (ThirdPartyBindStateMachine.Effect.Authorize) -> Unit,
        showFallback: () -> Unit
    ) {
        when (val effect = bindFlow.onBindError(error.code)) {
            is ThirdPartyBindStateMachine.Effect.Confirm ->
                showBindTransferConfirmation(provider, effect.prompt, bindFlow, startBind)
            is ThirdPartyBindStateMachine.Effect.Authorize ->
                showConcurrentRetry(provider, onCancel = bindFlow::cancel) { startBind(effect) }
            ThirdPartyBindStateMachine.Effect.Unhandled -> showFallback()
        }
    }

    private fun showBindTransferConfirmation(
        provider: String,
        prompt: ThirdPartyBindStateMachine.Prompt,
        bindFlow: ThirdPartyBindStateMachine,
        startBind: (ThirdPartyBindStateMachine.Effect.Authorize) -> Unit
    ) {
        // When no dialog can be shown, the attempt is cancelled instead of being left waiting for
        // an answer.
        if (!canShowDialog()) {
            bindFlow.cancel()
            return
        }
        val title = when (prompt) {
            ThirdPartyBindStateMachine.Prompt.TRANSFER ->
                getString(R.string.account_identity_transfer_title, provider)
            ThirdPartyBindStateMachine.Prompt.OTHER_ACCOUNT_CANNOT_SIGN_IN ->
                getString(R.string.account_identity_lockout_title)
        }
        val message = when (prompt) {
            ThirdPartyBindStateMachine.Prompt.TRANSFER ->
                getString(R.string.account_identity_transfer_message, provider)
            ThirdPartyBindStateMachine.Prompt.OTHER_ACCOUNT_CANNOT_SIGN_IN ->
                getString(R.string.account_identity_lockout_message)
        }
        FigDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPrimaryAction(R.string.confirm) {
                // confirm() may return null, in which case no new authorization starts; otherwise
                // the returned effect restarts the bind.
                bindFlow.confirm()?.let(startBind)
            }
            .setSecondaryAction(R.string.cancel) {
                bindFlow.cancel()
            }
            .setOnCancelListener {
                // Dismissing the dialog without pressing a button cancels the attempt, just as
                // Cancel does.
                bindFlow.cancel()
            }
            .show()
    }

    /**
     * onCancel defaults to a no-op for the unbind path, which has no state machine to reset. The
     * retry lambda reruns the original request.
     */
    private fun showConcurrentRetry(
        provider: String,
        onCancel: () -> Unit = {},
        retry: () -> Unit
    ) {
        if (!canShowDialog()) {
            onCancel()
            return
        }
        FigDialog.Builder(this)
            .setTitle(R.string.account_identity_concurrent_title)
            .setMessage(getString(R.string.account_identity_concurrent_message, provider))
            .setPrimaryAction(R.string.retry) { retry() }
            .setSecondaryAction(R.string.cancel) { onCancel() }
            .setOnCancelListener(onCancel)
            .show()
    }

    private fun showUnbindConfirmation(provider: String, unbind: () -> Unit) {
        FigDialog.Builder(this)
            .setTitle(getString(R.string.account_identity_unbind_confirm_title, provider))
            .setMessage(getString(R.string.account_identity_unbind_confirm_message, provider))
            .setPrimaryAction(
                R.string.account_identity_unbind,
                FigDialog.ActionTone.DESTRUCTIVE
            ) { unbind() }
            .setSecondaryAction(R.string.cancel)
            .show()
    }

    /**
     * A concurrent change offers a retry of the same unbind. Removing the last login method is
     * refused with an informational dialog, shown only if the page can still show one. Other codes
     * become toasts.
     */
    private fun handleUnbindError(provider: String, error: OtpError, retry: () -> Unit) {
        when (error.code) {
            "identity/concurrent-change" -> showConcurrentRetry(provider, retry = retry)
            "identity/last-login-method" -> {
                if (canShowDialog()) FigDialog.Builder(this)
                    .setTitle(getString(R.string.account_identity_unbind_blocked_title, provider))
                    .setMessage(R.string.account_identity_last_login_method)
                    .setPrimaryAction(R.string.confirm)
                    .show()
            }
            "client/network" -> ToastHelper.showError(this, getString(R.string.error_network))
            else -> ToastHelper.showError(this, getString(R.string.error_unknown))
        }
    }

    private fun maskEmailForDisplay(raw: String?): String {
        val email = raw?.trim().orEmpty()
        if (email.isBlank()) return getString(R.string.settings_email_unbound)
        val at = email.indexOf('@')
        if (at <= 0) return getString(R.string.settings_email_unbound)
        return "${email.first()}***${email.substring(at)}"
    }

    /**
     * The remaining lifecycle overrides only wrap the super call in the matching ActivityInjector
     * pre/post hooks.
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
}
