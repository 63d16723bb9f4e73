/*
 * Runs the sign-in screen: an email/SMS tab switch that swaps between two login fragments, Google
 * and Apple sign-in buttons, and a legal notice with tappable terms and privacy links. The
 * activity leaves for HomeActivity whenever HybridAuthManager reports an authenticated session.
 * That check happens in onCreate, onNewIntent and onResume, and again after a provider login
 * succeeds through LoginOutcomePrompt. Apple sign-in runs outside the app; its result is picked up
 * in onResume through AppleSignInFlow.consumeResult and abandoned when the activity finishes for
 * good. The shared state is emailTabSelected, which survives recreation, the one-way
 * loginCompleted flag that freezes tab switching, and the tab-width animator.
 */
package com.bravavio.aiows.android.auth.view

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.lifecycleScope
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.apple.AppleSignInFlow
import com.bravavio.aiows.android.auth.google.GoogleSignInException
import com.bravavio.aiows.android.auth.google.GoogleSignInFailureReason
import com.bravavio.aiows.android.auth.google.GoogleSignInPlatformProvider
import com.bravavio.aiows.android.auth.otp.OtpError
import com.bravavio.aiows.android.auth.otp.OtpErrorMapper
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.privacy.MainPrivacyConsent
import com.bravavio.aiows.android.common.privacy.MainPrivacyConsentUi
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.DeviceUtils
import com.bravavio.aiows.android.common.utils.PrivacyPolicy
import com.bravavio.aiows.android.common.utils.TermsOfService
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.home.view.HomeActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Login screen.
 *
 * This activity handles:
 * - Email and SMS login tabs
 * - Google and Apple sign-in
 * - Navigation to HomeActivity once authenticated
 */
class FirebaseLoginActivity : BaseActivity() {
    /**
     * These views are bound in onCreate only when the user is not already authenticated; on the
     * early-return path they stay uninitialized, so any code reading them must run only after that
     * binding.
     */
    private lateinit var authLegalText: TextView
    private lateinit var appLogo: ImageView
    private lateinit var welcomeText: TextView
    private lateinit var loginTabsContainer: LinearLayout
    private lateinit var loginTabEmail: FrameLayout
    private lateinit var loginTabSms: FrameLayout
    private lateinit var loginTabEmailText: TextView
    private lateinit var loginTabSmsText: TextView
    private lateinit var googleSignInButton: View
    private lateinit var googleSignInText: TextView
    private lateinit var appleSignInButton: View
    private lateinit var appleSignInText: TextView
    private lateinit var authManager: HybridAuthManager
    /**
     * Taken from the launching intent's extra or, when absent, computed from DeviceUtils; in the
     * shown code it is only logged.
     */
    private lateinit var localDeviceId: String
    /**
     * Mirrors which tab is visible; only applyTabState writes it, and onSaveInstanceState persists
     * it so setupLoginTabs can restore the same tab after recreation.
     */
    private var emailTabSelected = true
    /**
     * Set once by completeLogin and never cleared; while true, neither tab click switches
     * fragments.
     */
    private var loginCompleted = false
    /**
     * Kept so a running width animation can be cancelled before a new one starts and in onDestroy,
     * stopping later updates from writing layout params.
     */
    private var tabWeightAnimator: ValueAnimator? = null

    companion object {
        private const val TAG = "FirebaseLoginActivity"
        private const val EXTRA_DEVICE_ID = "device_id"
        private const val KEY_EMAIL_TAB_SELECTED = "email_tab_selected"
        /**
         * Default wait in completeLogin between marking login done and opening HomeActivity.
         */
        private const val LOGIN_SUCCESS_HOLD_MS = 1_000L
        /**
         * Public so launchers can set it; when true, the activity shows a one-time
         * session-recovery error toast.
         */
        const val EXTRA_SESSION_RECOVERY_FAILED = "session_recovery_failed"
        /**
         * The selected tab gets weight 184 of a fixed total of 343, about 53.6% of the container
         * width, and the other tab gets the remaining 159.
         */
        private const val TAB_WEIGHT_SELECTED = 184f
        private const val TAB_WEIGHT_UNSELECTED = 159f
        /**
         * Kept constant so the SMS weight can be derived as TAB_WEIGHT_TOTAL minus the email
         * weight, keeping the sum at 343 at every animation frame.
         */
        private const val TAB_WEIGHT_TOTAL = TAB_WEIGHT_SELECTED + TAB_WEIGHT_UNSELECTED
        private const val TAG_EMAIL_LOGIN = "tag_email_login_fragment"
        private const val TAG_SMS_LOGIN = "tag_sms_login_fragment"
        /**
         * Alpha levels for disabled buttons: busy ones stay more visible (0.6) than plain disabled
         * ones (0.2).
         */
        private const val ALPHA_BUSY = 0.6f
        private const val ALPHA_DISABLED = 0.2f

        /**
         * Enabled wins over busy. For example, enabled=false with busy=true gives alpha 0.6,
         * enabled=false with busy=false gives 0.2, and enabled=true gives 1 regardless of busy.
         * Clickability follows enabled.
         */
        fun applyPrimaryButtonState(button: View, enabled: Boolean, busy: Boolean = false) {
            button.isEnabled = enabled
            button.isClickable = enabled
            button.alpha = when {
                enabled -> 1f
                busy -> ALPHA_BUSY
                else -> ALPHA_DISABLED
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // ActivityInjector is called before super and again just before every exit from onCreate,
        // including the early return, so each pre hook has a matching post hook.
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firebase_login)
        
        Log.d(TAG, "FirebaseLoginActivity onCreate")
        
        authManager = HybridAuthManager.getInstance(this)
        
        // Get local device_id for device linking
        localDeviceId = intent.getStringExtra(EXTRA_DEVICE_ID) ?: DeviceUtils.getStableDeviceId(this)
        Log.d(TAG, "Local device_id for linking: $localDeviceId")
        
        // Check if already logged in
        if (authManager.isAuthenticated()) {
            Log.d(TAG, "User already logged in")
            // Navigates away without binding any views, so none of the later setup runs for an
            // already signed-in user.
            goToMain()
            ActivityInjector.onActivityPostCreated(this)
            return
        }
        
        // All views must be bound before the setup calls below, because each of them reads these
        // fields.
        appLogo = findViewById(R.id.appLogo)
        appLogo.clipToOutline = true
        welcomeText = findViewById(R.id.welcomeText)
        authLegalText = findViewById(R.id.authLegalText)
        loginTabsContainer = findViewById(R.id.loginTabsContainer)
        loginTabEmail = findViewById(R.id.loginTabEmail)
        loginTabSms = findViewById(R.id.loginTabSms)
        loginTabEmailText = findViewById(R.id.loginTabEmailText)
        loginTabSmsText = findViewById(R.id.loginTabSmsText)
        googleSignInButton = findViewById(R.id.googleSignInButton)
        googleSignInText = findViewById(R.id.googleSignInText)
        appleSignInButton = findViewById(R.id.appleSignInButton)
        appleSignInText = findViewById(R.id.appleSignInText)
        applyWindowInsets()
        bindLegalNotice()
        // Runs after the legal text is bound so that the toast shows on a fully built screen; it
        // also removes the flag from the intent.
        consumeSessionRecoveryNoticeIfAny()
        setupLoginTabs(savedInstanceState)
        setupGoogleSignIn()
        setupAppleSignIn()
        
        ActivityInjector.onActivityPostCreated(this)
    }

    /**
     * Applies the horizontal system-bar insets to [R.id.main] and the top/bottom
     * system-bar (or keyboard, whichever is larger) insets to [R.id.authScroll].
     */
    private fun applyWindowInsets() {
        // The root keeps only the horizontal insets, while the scroll container takes the vertical
        // ones.
        val root = findViewById<View>(R.id.main)
        val authScroll = findViewById<View>(R.id.authScroll)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Horizontal safe-area only here; vertical space goes to authScroll's padding.
            v.setPadding(systemBars.left, 0, systemBars.right, 0)
            authScroll.updatePadding(
                top = systemBars.top,
                bottom = maxOf(ime.bottom, systemBars.bottom),
            )
            insets
        }
    }

    /** Records that the user continued past the visible legal notice via [source]. */
    internal fun recordLegalContinue(source: MainPrivacyConsent.Source) {
        // Called before both provider sign-ins start, recording which button continued past the
        // legal notice.
        MainPrivacyConsentUi.recordVisibleLoginContinue(this, source)
    }

    /**
     * Builds the notice from five localized pieces and makes only the terms and privacy segments
     * clickable.
     */
    private fun bindLegalNotice() {
        val prefix = getString(R.string.unified_auth_legal_prefix)
        val terms = getString(R.string.unified_auth_legal_terms)
        val conjunction = getString(R.string.unified_auth_legal_conjunction)
        val privacy = getString(R.string.unified_auth_legal_privacy)
        val suffix = getString(R.string.unified_auth_legal_suffix)

        val text = SpannableStringBuilder().apply {
            append(prefix)

            // Span bounds come from the builder length before and after each append, so they stay
            // correct whatever the translated string lengths are.
            var start = length
            append(terms)
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    TermsOfService.open(this@FirebaseLoginActivity)
                }
            }, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            append(conjunction)

            start = length
            append(privacy)
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    PrivacyPolicy.open(this@FirebaseLoginActivity)
                }
            }, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            append(suffix)
        }

        // LinkMovementMethod is what delivers taps to the ClickableSpans, and a highlight color of
        // 0 suppresses the tinted background on tap.
        authLegalText.movementMethod = LinkMovementMethod.getInstance()
        authLegalText.highlightColor = 0
        authLegalText.text = text
    }

    /**
     * If the intent carries the session-recovery-failed flag, drop it from the
     * intent and show an error toast once.
     */
    private fun consumeSessionRecoveryNoticeIfAny() {
        if (!intent.getBooleanExtra(EXTRA_SESSION_RECOVERY_FAILED, false)) {
            return
        }
        // Removing the extra means a later call on this same intent shows no second toast;
        // onNewIntent relies on this after replacing the intent.
        intent.removeExtra(EXTRA_SESSION_RECOVERY_FAILED)
        ToastHelper.showError(this, R.string.startup_session_recovery_failed)
    }

    private fun setupLoginTabs(savedInstanceState: Bundle?) {
        // A fresh start defaults to the email tab, while a recreated activity restores the saved
        // choice.
        val selectEmailTab = savedInstanceState?.getBoolean(KEY_EMAIL_TAB_SELECTED, true) ?: true
        applyTabState(selectEmailTab, animate = false)
        // The fragment is only added on a fresh start; after recreation the FragmentManager
        // restores the existing fragment itself, so adding one here would duplicate work.
        if (savedInstanceState == null) {
            switchToFragment(selectEmailTab)
        }

        loginTabEmail.setOnClickListener {
            openEmailLogin()
        }
        loginTabSms.setOnClickListener {
            // Ignored when SMS is already showing or login has completed, so repeated taps do not
            // restart the animation or replace the fragment.
            if (emailTabSelected && !loginCompleted) {
                applyTabState(selectEmailTab = false, animate = true)
                switchToFragment(selectEmailTab = false)
            }
        }

    }

    /**
     * True while the SMS tab is showing, login has not completed, and the email
     * tab is shown and enabled.
     */
    internal fun canOpenEmailLogin(): Boolean =
        !emailTabSelected && !loginCompleted && loginTabEmail.isShown && loginTabEmail.isEnabled

    /** Switches to the email tab when [canOpenEmailLogin] allows it. */
    internal fun openEmailLogin() {
        if (!canOpenEmailLogin()) return
        applyTabState(selectEmailTab = true, animate = true)
        switchToFragment(selectEmailTab = true)
    }

    /**
     * The flag is updated first so that saves and guards see the new tab immediately, even while
     * the width animation is still running.
     */
    private fun applyTabState(selectEmailTab: Boolean, animate: Boolean) {
        emailTabSelected = selectEmailTab
        val targetEmailWeight = if (selectEmailTab) TAB_WEIGHT_SELECTED else TAB_WEIGHT_UNSELECTED
        // Any running animation is cancelled before starting a new one, so two animators never
        // fight over the same weights.
        tabWeightAnimator?.cancel()
        if (animate) {
            val emailParams = loginTabEmail.layoutParams as LinearLayout.LayoutParams
            // The animation starts from the current weight rather than a fixed one, so reversing
            // mid-animation continues smoothly from where the width is.
            tabWeightAnimator = ValueAnimator.ofFloat(emailParams.weight, targetEmailWeight).apply {
                duration = 200L
                interpolator = FastOutSlowInInterpolator()
                addUpdateListener {
                    applyTabWeights(it.animatedValue as Float)
                }
                start()
            }
        } else {
            applyTabWeights(targetEmailWeight)
        }

        // A resource id of 0 clears the background, leaving the selected-tab drawable on exactly
        // one tab.
        loginTabEmail.setBackgroundResource(
            if (selectEmailTab) R.drawable.bg_unified_auth_tab_selected else 0
        )
        loginTabSms.setBackgroundResource(
            if (!selectEmailTab) R.drawable.bg_unified_auth_tab_selected else 0
        )

        val accent = ContextCompat.getColor(this, R.color.unified_auth_accent)
        val inactive = ContextCompat.getColor(this, R.color.unified_auth_tab_inactive_text)
        loginTabEmailText.setTextColor(if (selectEmailTab) accent else inactive)
        loginTabSmsText.setTextColor(if (selectEmailTab) inactive else accent)
        loginTabEmailText.setTypeface(null, if (selectEmailTab) Typeface.BOLD else Typeface.NORMAL)
        loginTabSmsText.setTypeface(null, if (!selectEmailTab) Typeface.BOLD else Typeface.NORMAL)

        // The selected state is kept in step with the tab choice so that state-based drawables and
        // accessibility see the same selection.
        loginTabEmail.isSelected = selectEmailTab
        loginTabSms.isSelected = !selectEmailTab
    }

    /**
     * Only the email weight is passed in. For example, 184 gives the SMS tab 343 − 184 = 159.
     */
    private fun applyTabWeights(emailWeight: Float) {
        val emailParams = loginTabEmail.layoutParams as LinearLayout.LayoutParams
        emailParams.weight = emailWeight
        val smsParams = loginTabSms.layoutParams as LinearLayout.LayoutParams
        smsParams.weight = TAB_WEIGHT_TOTAL - emailWeight
        // Changing LayoutParams fields does not remeasure by itself, so a layout pass is requested
        // on every frame.
        loginTabsContainer.requestLayout()
    }

    /**
     * This does nothing if the wanted fragment is already visible. Otherwise replace puts a new
     * instance in the container and removes the other tab's fragment.
     */
    private fun switchToFragment(selectEmailTab: Boolean) {
        val tag = if (selectEmailTab) TAG_EMAIL_LOGIN else TAG_SMS_LOGIN
        val createFragment: () -> Fragment = if (selectEmailTab) ::EmailLoginFragment else ::SmsLoginFragment
        val existing = supportFragmentManager.findFragmentByTag(tag)
        if (existing != null && existing.isVisible) {
            return
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.loginFragmentContainer, createFragment(), tag)
            .commit()
    }

    private fun setupGoogleSignIn() {
        // When the Google platform reports it is unavailable, the button is removed from layout
        // and no click listener is installed.
        if (!GoogleSignInPlatformProvider.platform.isAvailable()) {
            googleSignInButton.visibility = View.GONE
            return
        }

        ClickEffectUtils.playClickEffect90(googleSignInButton)
        googleSignInButton.setOnClickListener {
            recordLegalContinue(MainPrivacyConsent.Source.GOOGLE_CONTINUE)
            startGoogleSignIn()
        }
    }

    /**
     * The button shows as loading before the flow starts. If AppleSignInFlow.start returns false,
     * the loading state is undone and a no-browser error appears.
     */
    private fun setupAppleSignIn() {
        ClickEffectUtils.playClickEffect90(appleSignInButton)
        appleSignInButton.setOnClickListener {
            recordLegalContinue(MainPrivacyConsent.Source.APPLE_CONTINUE)
            setAppleButtonLoading(true)
            if (!AppleSignInFlow.start(this)) {
                setAppleButtonLoading(false)
                ToastHelper.showError(this, getString(R.string.apple_sign_in_no_browser))
            }
        }
    }

    /**
     * Runs from onResume for unauthenticated users to collect a finished, cancelled or failed
     * Apple redirect for this activity class. Every outcome except a ticket or no pending flow
     * clears the loading state.
     */
    private fun resumeAppleSignInIfNeeded() {
        when (val outcome = AppleSignInFlow.consumeResult(javaClass)) {
            AppleSignInFlow.RedirectOutcome.NonePending -> Unit
            is AppleSignInFlow.RedirectOutcome.Ticket -> completeAppleSignIn(outcome)
            AppleSignInFlow.RedirectOutcome.Cancelled,
            AppleSignInFlow.RedirectOutcome.AwaitingRedirect -> setAppleButtonLoading(false)
            is AppleSignInFlow.RedirectOutcome.Failed -> {
                setAppleButtonLoading(false)
                ToastHelper.showError(this, getString(R.string.apple_sign_in_failed))
            }
        }
    }

    /**
     * Loading is set again here because the activity that started the flow may have been recreated
     * with a fresh button state. LoginOutcomePrompt decides whether to navigate or to restore the
     * button.
     */
    private fun completeAppleSignIn(outcome: AppleSignInFlow.RedirectOutcome.Ticket) {
        setAppleButtonLoading(true)
        lifecycleScope.launch {
            authManager.authenticateWithApple(
                outcome.ticket,
                outcome.rawNonce,
                outcome.expectedState,
            )
                .onSuccess { loginOutcome ->
                    LoginOutcomePrompt.complete(
                        this@FirebaseLoginActivity,
                        lifecycleScope,
                        loginOutcome,
                        onAuthenticated = { goToMain() },
                        onDeclined = { setAppleButtonLoading(false) },
                    )
                }
                .onFailure { error ->
                    setAppleButtonLoading(false)
                    // Failures are first mapped to an OtpError so that the code-based message
                    // table below can be used.
                    handleAppleAuthError(OtpErrorMapper.fromThrowable(error))
                }
        }
    }

    private fun setAppleButtonLoading(loading: Boolean) {
        applyPrimaryButtonState(appleSignInButton, enabled = !loading, busy = loading)
        appleSignInText.text = getString(
            if (loading) R.string.logging_in else R.string.login_continue_with_apple,
        )
    }

    /**
     * Expired or invalid ticket codes share one message, and server-side configuration codes share
     * another. Unknown codes fall back to the error's own message, or to the generic failure text
     * when that message is null or blank.
     */
    private fun handleAppleAuthError(error: OtpError) {
        val message = when (error.code) {
            "apple/invalid-ticket",
            "apple/state-mismatch",
            "apple/invalid-request",
            "apple/invalid-token" ->
                getString(R.string.apple_sign_in_expired)
            "apple/not-configured",
            "apple/jwks-unavailable",
            "apple/replay-store-unavailable",
            "client/server-error" ->
                getString(R.string.apple_sign_in_server_unavailable)
            "client/network" ->
                getString(R.string.error_network)
            "client/phone-recording-active" ->
                getString(R.string.account_change_recording_active)
            "client/account-switch-cleanup-failed" ->
                getString(R.string.account_switch_cleanup_failed)
            else -> error.message?.takeIf { it.isNotBlank() } ?: getString(R.string.apple_sign_in_failed)
        }
        ToastHelper.showError(this, message)
    }

    /**
     * Works in two stages: it first gets a Google ID token from the platform, then exchanges the
     * token and its nonce with HybridAuthManager. Each stage resets the button on failure.
     */
    private fun startGoogleSignIn() {
        setGoogleButtonLoading(true)
        lifecycleScope.launch {
            val tokenResult = GoogleSignInPlatformProvider.platform.getGoogleIdToken(this@FirebaseLoginActivity)
            val idToken = tokenResult.getOrNull()

            // A failed token result gives a null token, and its exception is handed on so the
            // toast can be chosen by failure reason.
            if (idToken == null) {
                setGoogleButtonLoading(false)
                handleGoogleSignInFailure(tokenResult.exceptionOrNull())
                return@launch
            }

            authManager.authenticateWithGoogle(idToken.idToken, idToken.nonce)
                .onSuccess { outcome ->
                    LoginOutcomePrompt.complete(
                        this@FirebaseLoginActivity,
                        lifecycleScope,
                        outcome,
                        onAuthenticated = { goToMain() },
                        onDeclined = { setGoogleButtonLoading(false) },
                    )
                }
                .onFailure { error ->
                    setGoogleButtonLoading(false)
                    handleGoogleAuthError(OtpErrorMapper.fromThrowable(error))
                }
        }
    }

    private fun setGoogleButtonLoading(loading: Boolean) {
        applyPrimaryButtonState(googleSignInButton, enabled = !loading, busy = loading)
        googleSignInText.text = getString(
            if (loading) R.string.logging_in else R.string.login_continue_with_google,
        )
    }

    /**
     * A cancelled sign-in stays silent. A throwable that is not a GoogleSignInException, or no
     * throwable at all, maps to null and gets the invalid-response message.
     */
    private fun handleGoogleSignInFailure(error: Throwable?) {
        when ((error as? GoogleSignInException)?.reason) {
            GoogleSignInFailureReason.CANCELLED -> Unit
            GoogleSignInFailureReason.NO_CREDENTIAL -> {
                ToastHelper.showError(this, getString(R.string.google_sign_in_no_account))
            }
            GoogleSignInFailureReason.PROVIDER_UNAVAILABLE,
            GoogleSignInFailureReason.NOT_CONFIGURED ->
                ToastHelper.showError(this, getString(R.string.google_sign_in_unavailable))
            GoogleSignInFailureReason.INVALID_RESPONSE,
            GoogleSignInFailureReason.UNKNOWN,
            null -> ToastHelper.showError(this, getString(R.string.google_sign_in_invalid_response))
        }
    }

    /**
     * This follows the Apple mapping. An unmatched code uses the error message when it is not
     * blank, and otherwise the invalid-response text.
     */
    private fun handleGoogleAuthError(error: OtpError) {
        val message = when (error.code) {
            "google/invalid-token" ->
                getString(R.string.google_sign_in_expired)
            "google/not-configured",
            "google/jwks-unavailable",
            "client/server-error" ->
                getString(R.string.google_sign_in_server_unavailable)
            "client/network" ->
                getString(R.string.error_network)
            "client/phone-recording-active" ->
                getString(R.string.account_change_recording_active)
            "client/account-switch-cleanup-failed" ->
                getString(R.string.account_switch_cleanup_failed)
            else -> error.message?.takeIf { it.isNotBlank() } ?: getString(R.string.google_sign_in_invalid_response)
        }
        ToastHelper.showError(this, message)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the current tab so that setupLoginTabs restores the same one after recreation.
        outState.putBoolean(KEY_EMAIL_TAB_SELECTED, emailTabSelected)
    }

    private fun goToMain() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        // Finishing removes the login screen from the back stack, so Back from HomeActivity does
        // not return here.
        finish()
    }

    /**
     * Marks login as completed (only once) and navigates to HomeActivity after
     * [delayMs], unless the Activity is finishing or destroyed by then.
     */
    fun completeLogin(delayMs: Long = LOGIN_SUCCESS_HOLD_MS) {
        // The guard makes repeated calls no-ops, so only the first delay and navigation are
        // scheduled.
        if (loginCompleted) return
        loginCompleted = true
        lifecycleScope.launch {
            delay(delayMs)
            // The activity may finish or be destroyed during the delay, and in that case no
            // navigation is started.
            if (isFinishing || isDestroyed) return@launch
            goToMain()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent called")
        // Update the intent so getIntent() returns the new one
        setIntent(intent)
        
        // Check if now logged in
        if (authManager.isAuthenticated()) {
            goToMain()
        } else {
            consumeSessionRecoveryNoticeIfAny()
        }
    }
    
    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        // An authenticated session always wins, so a pending Apple result is only collected while
        // the user is still signed out.
        if (authManager.isAuthenticated()) {
            goToMain()
        } else {
            resumeAppleSignInIfNeeded()
        }
        ActivityInjector.onActivityPostResumed(this)
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        // The animator is cancelled before super, so no update writes weights into a destroyed
        // layout.
        tabWeightAnimator?.cancel()
        super.onDestroy()
        // The pending Apple flow is only abandoned when the activity is truly finishing. A
        // recreation such as a rotation keeps it, so the new instance can collect it in onResume.
        if (isFinishing) {
            AppleSignInFlow.abandon(javaClass)
        }
        ActivityInjector.onActivityPostDestroyed(this)
    }
    //埋点生成的方法
    override fun onPause() {
        // As in the other lifecycle callbacks, ActivityInjector's pre and post hooks surround the
        // super call.
        ActivityInjector.onActivityPrePaused(this)
        super.onPause()
        ActivityInjector.onActivityPostPaused(this)
    }

    //埋点生成的方法
    override fun onRestart() {
        ActivityInjector.onActivityPreRestarted(this)
        super.onRestart()
        ActivityInjector.onActivityPostRestarted(this)
    }

    //埋点生成的方法
    override fun onStart() {
        ActivityInjector.onActivityPreStarted(this)
        super.onStart()
        ActivityInjector.onActivityPostStarted(this)
    }

    //埋点生成的方法
    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        ActivityInjector.onActivityPostStopped(this)
    }

}
