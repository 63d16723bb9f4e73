package com.bravavio.aiows.android.voiceprint.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.PrivacyPolicy
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityVoiceprintContactsConsentBinding
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.voiceprint.VoiceprintSettingsStore
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Consent / disable screen for contacts recognition (ENABLE / DISABLE modes).
 *
 * ENABLE asks for the acknowledgments before turning recognition on; DISABLE confirms turning it off.
 *
 * While a change is being submitted the screen cannot be left: system Back is intercepted and the
 * back and secondary buttons are disabled.
 */
class ContactsRecognitionConsentActivity : BaseActivity() {

    companion object {
        private const val EXTRA_MODE = "mode"
        private const val CODE_CONSENT_INCOMPLETE = "voiceprint/consent-incomplete"

        /**
         * Builds the Intent that opens this screen in the given [mode].
         */
        fun intent(context: Context, mode: Mode): Intent =
            Intent(context, ContactsRecognitionConsentActivity::class.java)
                .putExtra(EXTRA_MODE, mode.name)
    }

    /**
     * Screen mode (ENABLE/DISABLE).
     * - @param title: Title
     * - @param body: body
     * - @param firstAck: First authorization acknowledgment
     * - @param needsSecondAck: Whether a second acknowledgment is needed.
     * - @param primary: Primary button text
     * - @param primaryBackground: Background for primary button
     * - @param secondary: Secondary button text
     * - @param failure: Submit failed hint
     */
    enum class Mode(
        val title: Int,
        val body: Int,
        val firstAck: Int,
        val needsSecondAck: Boolean,
        val primary: Int,
        val primaryBackground: Int,
        val secondary: Int,
        val failure: Int,
    ) {
        ENABLE(
            R.string.voiceprint_contacts_enable_title,
            R.string.voiceprint_contacts_enable_body,
            R.string.voiceprint_contacts_enable_ack_authorization,
            needsSecondAck = true,
            R.string.voiceprint_contacts_enable_primary,
            R.drawable.bg_dd_primary_btn,
            R.string.voiceprint_contacts_enable_secondary,
            R.string.voiceprint_contacts_enable_failed,
        ),
        DISABLE(
            R.string.voiceprint_contacts_disable_title,
            R.string.voiceprint_contacts_disable_body,
            R.string.voiceprint_contacts_disable_ack,
            needsSecondAck = false,
            R.string.voiceprint_contacts_disable_primary,
            R.drawable.bg_button_red,
            R.string.cancel,
            R.string.voiceprint_contacts_disable_failed,
        ),
    }

    private lateinit var binding: ActivityVoiceprintContactsConsentBinding
    private lateinit var mode: Mode

    private val disposables = CompositeDisposable()

    /** Submit status: screen is not cancelable, back / secondary actions disabled. */
    private var submitting = false

    /** Swallows system Back; enabled only while submitting. */
    private val submittingBackGuard = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // Gate is not cancelable.
        }
    }

    /**
     * The injector pre/post calls wrap each lifecycle super call and must keep that order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)

        binding = ActivityVoiceprintContactsConsentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Any extra other than "DISABLE" (missing, null or unknown) opens ENABLE, so a bad Intent
        // can only ever lead to the consent flow, never a silent disable.
        mode = when (intent?.getStringExtra(EXTRA_MODE)) {
            Mode.DISABLE.name -> Mode.DISABLE
            else -> Mode.ENABLE
        }

        applyWindowInsets()
        renderStaticText()
        bindActions()
        // Runs after the actions are bound so the primary button starts disabled until the
        // required boxes are checked.
        renderPrimaryEnabled()

        ActivityInjector.onActivityPostCreated(this)
    }

    private fun applyWindowInsets() {
        // Base paddings are captured once so repeated inset passes add the bar sizes to the layout
        // values instead of stacking on previous results (e.g. 16 + 24 stays 40, not 64).
        val toolbarTopPadding = binding.toolbar.paddingTop
        val bottomActionsBottomPadding = binding.bottomActions.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.setPadding(
                binding.toolbar.paddingLeft,
                toolbarTopPadding + bars.top,
                binding.toolbar.paddingRight,
                binding.toolbar.paddingBottom,
            )
            binding.bottomActions.setPadding(
                binding.bottomActions.paddingLeft,
                binding.bottomActions.paddingTop,
                binding.bottomActions.paddingRight,
                bottomActionsBottomPadding + bars.bottom,
            )
            // Insets are returned unconsumed so child views can still react to them.
            insets
        }
    }

    private fun renderStaticText() {
        binding.tvTitle.setText(mode.title)
        binding.tvBody.setText(mode.body)
        binding.ackFirstText.setText(mode.firstAck)
        // ENABLE shows and requires both acknowledgments; DISABLE shows only the first, so
        // allAcked never checks the hidden box.
        binding.ackSecond.visibility = if (mode.needsSecondAck) View.VISIBLE else View.GONE
        // In the DISABLE process, the privacy entry will not be displayed.
        binding.tvPrivacyLink.visibility = if (mode.needsSecondAck) View.VISIBLE else View.GONE
        binding.btnPrimary.setText(mode.primary)
        binding.btnPrimary.setBackgroundResource(mode.primaryBackground)
        binding.btnSecondary.setText(mode.secondary)
    }

    private fun bindActions() {
        ClickEffectUtils.playClickEffect(binding.backBtn)
        // Back and secondary both close the screen, unless submitting.
        binding.backBtn.setOnClickListener { if (!submitting) finish() }
        binding.btnSecondary.setOnClickListener { if (!submitting) finish() }

        // System Back is also not cancelable during submitting.
        onBackPressedDispatcher.addCallback(this, submittingBackGuard)

        // Whole line clickable, check toggle.
        binding.ackFirst.setOnClickListener { toggleAck(binding.ackFirstBox) }
        binding.ackSecond.setOnClickListener { toggleAck(binding.ackSecondBox) }

        binding.tvPrivacyLink.setOnClickListener { PrivacyPolicy.open(this) }
        binding.btnPrimary.setOnClickListener { submit() }
    }

    /**
     * Rows toggle the box themselves, so the tap on the line and the enabled state of the primary
     * button stay in step.
     */
    private fun toggleAck(box: CheckBox) {
        // The checkboxes cannot change while a request is in flight, so the submitted values match
        // what is shown.
        if (submitting) return
        box.isChecked = !box.isChecked
        renderPrimaryEnabled()
    }

    private fun allAcked(): Boolean {
        if (!binding.ackFirstBox.isChecked) return false
        // The second box only counts when the mode needs it; in DISABLE its state is ignored.
        if (mode.needsSecondAck && !binding.ackSecondBox.isChecked) return false
        return true
    }

    private fun renderPrimaryEnabled() {
        // Primary is enabled only with all required acks and no submission running; called after
        // every ack or submit-state change.
        binding.btnPrimary.isEnabled = allAcked() && !submitting
    }

    private fun submit() {
        // Guards double taps: a second click while a request is in flight, or a click before every
        // required box is checked, does nothing.
        if (submitting || !allAcked()) return
        // Locking before the request is built means Back and the secondary button are already
        // disabled if the result comes back synchronously.
        setSubmitting(true)
        val single = when (mode) {
            // Both box states are sent as they are; the second one is always checked here because
            // allAcked required it.
            Mode.ENABLE -> VoiceprintSettingsStore.enableContacts(
                binding.ackFirstBox.isChecked,
                binding.ackSecondBox.isChecked,
            )
            Mode.DISABLE -> VoiceprintSettingsStore.disableContacts()
        }
        disposables.add(
            MemoryRepository.subscribeUi(single) { result ->
                if (isFinishing || isDestroyed) return@subscribeUi
                when (result) {
                    is MemoryResult.Success -> finish()
                    else -> {
                        // Unlock the screen so the user can retry; the checkboxes keep their state.
                        setSubmitting(false)
                        ToastHelper.showMessage(this, failureMessageRes(result))
                    }
                }
            },
        )
    }

    /**
     * Failure message: the server's consent-incomplete code gets its own text, everything else
     * falls back to the mode's failure text.
     */
    private fun failureMessageRes(result: MemoryResult<*>): Int =
        if (result is MemoryResult.Failure && result.code == CODE_CONSENT_INCOMPLETE) {
            R.string.voiceprint_contacts_consent_incomplete
        } else {
            mode.failure
        }

    /**
     * Switches the submitting state: locks or unlocks Back, the back and secondary buttons and
     * shows or hides the progress indicator.
     */
    private fun setSubmitting(value: Boolean) {
        submitting = value
        submittingBackGuard.isEnabled = value
        // The button listeners also check submitting, so disabling is a visual lock on top of that
        // check.
        binding.backBtn.isEnabled = !value
        binding.backBtn.alpha = if (value) 0.4f else 1f
        binding.submitProgress.visibility = if (value) View.VISIBLE else View.GONE
        binding.btnSecondary.isEnabled = !value
        renderPrimaryEnabled()
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        super.onDestroy()
        // Clearing after super drops the pending subscription so its callback no longer fires for
        // a destroyed activity; clear() keeps the container reusable.
        disposables.clear()
        ActivityInjector.onActivityPostDestroyed(this)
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

    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        // Checkbox states restored after onCreate are reflected in the primary button here.
        renderPrimaryEnabled()
        ActivityInjector.onActivityPostResumed(this)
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
