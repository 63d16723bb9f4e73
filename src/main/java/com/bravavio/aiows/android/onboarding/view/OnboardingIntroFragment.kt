/*
 * Collects a free-text intro answer and offers two paths: submit sends the trimmed text and the
 * stored professional role to MemoryRepository for a draft, and skip saves the profile. A draft is
 * put in the shared activity ViewModel before moving to OnboardingAboutYouFragment. A skip saves
 * name and role, caches the result, then finishes onboarding or sends the user back to the name
 * step if the name is rejected. One busy flag, set only through setBusy, blocks both buttons and
 * stops the text watcher re-enabling submit while a request runs. Every subscription sits in a
 * CompositeDisposable cleared with the view, and each callback first checks isAdded and view.
 */
package com.bravavio.aiows.android.onboarding.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentOnboardingV2IntroBinding
import com.bravavio.aiows.android.memory.network.AboutYouCache
import com.bravavio.aiows.android.memory.network.AboutYouNameFailurePolicy
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.onboarding.viewmodel.OnboardingViewModel
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Onboarding step with one free-text question whose answer the memory
 * service ([MemoryRepository]) turns into an About-You draft.
 *
 * Skipping saves only name + profession and finishes onboarding.
 */
class OnboardingIntroFragment : BaseFragment<FragmentOnboardingV2IntroBinding>() {

    /**
     * Scoped to the activity, so introText, draft, name and role outlive this fragment and are
     * shared with the other onboarding steps.
     */
    private val viewModel: OnboardingViewModel by activityViewModels()

    override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentOnboardingV2IntroBinding
        get() = { inflater, container, _ ->
            FragmentOnboardingV2IntroBinding.inflate(inflater, container, false)
        }

    override val consumeStatusBarInset: Boolean get() = false

    /**
     * Cleared rather than disposed in onDestroyView, so the container still accepts subscriptions
     * if the view is created again.
     */
    private val disposables = CompositeDisposable()
    /**
     * True from the start of a request until its result resets it through setBusy.
     */
    private var busy = false

    override fun initView() {
        super.initView()

        // Restore the answer kept in the shared ViewModel.
        mBinding.introTextInput.setText(viewModel.introText)
        // Submit starts enabled only for a restored non-blank answer; an empty or whitespace-only
        // answer leaves it faded and disabled.
        applySubmitEnabled(viewModel.introText.isNotBlank())

        mBinding.introTextInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Every edit, blank ones included, is written back so the field is restored
                // exactly when the view is rebuilt.
                viewModel.introText = s?.toString().orEmpty()
                // While a request runs submit stays disabled; setBusy(false, …) recomputes it from
                // the current text afterwards.
                if (!busy) applySubmitEnabled(!s.isNullOrBlank())
            }
        })

        mBinding.introSubmitBtn.setOnClickListener {
            if (busy) return@setOnClickListener
            // Trimmed text is what gets sent, so "  hi " is submitted as "hi", and whitespace-only
            // input makes the click do nothing.
            val intro = mBinding.introTextInput.text?.toString()?.trim().orEmpty()
            if (intro.isEmpty()) return@setOnClickListener
            generateDraft(intro)
        }

        mBinding.introSkipBtn.setOnClickListener {
            if (busy) return@setOnClickListener
            skipAndFinish()
        }
    }

    /** Generates a draft from the intro answer, keeps it in the ViewModel
     *  and moves to the draft step. */
    private fun generateDraft(intro: String) {
        mBinding.introSkipError.visibility = View.GONE
        setBusy(true, generating = true)

        disposables.add(
            MemoryRepository.subscribeUi(
                MemoryRepository.generateAboutYouDraft(intro, viewModel.professionalRole)
            ) { result ->
                if (!isAdded || view == null) return@subscribeUi
                when (result) {
                    is MemoryResult.Success -> {
                        val draft = result.data.draft
                        // A success with a null or blank draft gets the same failure toast as a
                        // generation error, and the user stays on this step.
                        if (draft.isNullOrBlank()) {
                            setBusy(false, generating = true)
                            ToastHelper.showMessageSafe(
                                requireActivity(),
                                getString(R.string.onboarding_v2_draft_failed)
                            )
                        } else {
                            // Stored before navigating so the draft is available from the shared
                            // ViewModel once the next step is shown.
                            viewModel.draft = draft
                            setBusy(false, generating = true)
                            (activity as? OnboardingActivity)
                                ?.goToStep(OnboardingAboutYouFragment())
                        }
                    }
                    MemoryResult.Unauthorized ->
                        (activity as? OnboardingActivity)?.handleUnauthorized()
                    is MemoryResult.Failure -> {
                        setBusy(false, generating = true)
                        ToastHelper.showMessageSafe(requireActivity(), draftFailureText(result))
                    }
                }
            }
        )
    }

    /** Saves just name + profession and finishes onboarding. */
    private fun skipAndFinish() {
        mBinding.introSkipError.visibility = View.GONE
        setBusy(true, generating = false)

        disposables.add(
            MemoryRepository.subscribeUi(
                MemoryRepository.saveOnboardingProfile(viewModel.name, viewModel.professionalRole)
            ) { result ->
                if (!isAdded || view == null) return@subscribeUi
                when (result) {
                    is MemoryResult.Success -> {
                        // The saved profile is cached before onboarding finishes.
                        AboutYouCache.put(result.data)
                        (activity as? OnboardingActivity)?.finishOnboarding()
                    }
                    MemoryResult.Unauthorized ->
                        (activity as? OnboardingActivity)?.handleUnauthorized()
                    is MemoryResult.Failure -> {
                        // A name the server rejects goes back to the name
                        // field; any other failure shows the retry error.
                        val nameRejected = AboutYouNameFailurePolicy.isRejected(result.code)
                        // Set before setBusy, which reads this visibility to label the skip
                        // button: an unrejected failure shows the error and the button becomes
                        // Retry.
                        mBinding.introSkipError.visibility =
                            if (nameRejected) View.GONE else View.VISIBLE
                        setBusy(false, generating = false)
                        if (nameRejected) {
                            viewModel.nameRejected = true
                            // Set false on this path because the skip flow produced no draft to
                            // come back to.
                            viewModel.returnToDraftAfterNameCorrection = false
                            (activity as? OnboardingActivity)?.returnToNameAfterRejection()
                        }
                    }
                }
            }
        )
    }

    /**
     * Specific error codes are checked first, then any HTTP 400, then the server's own message.
     * For example, an unknown code with status 400 gives draft_failed, and the same code with
     * status 500 shows failure.message.
     */
    private fun draftFailureText(failure: MemoryResult.Failure): String {
        if (failure.code == "about-you/draft-in-progress") {
            return getString(R.string.onboarding_v2_draft_in_progress)
        }
        if (failure.code == "about-you/draft-generation-failed") {
            return getString(R.string.onboarding_v2_draft_failed)
        }
        if (failure.httpStatus == 400) return getString(R.string.onboarding_v2_draft_failed)
        return failure.message
    }

    /**
     * The skip label is Saving only while a skip request runs; otherwise it is Retry if the skip
     * error is visible, else the normal skip text. The submit label reads Generating only while a
     * draft request runs.
     */
    private fun setBusy(busyNow: Boolean, generating: Boolean) {
        busy = busyNow
        mBinding.introTextInput.isEnabled = !busyNow
        mBinding.introSkipBtn.isEnabled = !busyNow
        mBinding.introSkipBtn.setText(
            if (busyNow && !generating) R.string.onboarding_v2_saving
            else if (mBinding.introSkipError.visibility == View.VISIBLE) R.string.retry
            else R.string.onboarding_v2_intro_skip
        )
        mBinding.introSubmitLabel.setText(
            if (busyNow && generating) R.string.onboarding_v2_generating
            else R.string.onboarding_v2_intro_submit
        )
        if (busyNow) applySubmitEnabled(false)
        else applySubmitEnabled(!mBinding.introTextInput.text.isNullOrBlank())
    }

    private fun applySubmitEnabled(enabled: Boolean) {
        mBinding.introSubmitBtn.isEnabled = enabled
        // A disabled submit is drawn at 20% opacity.
        mBinding.introSubmitBtn.alpha = if (enabled) 1f else 0.2f
    }

    override fun onDestroyView() {
        // Done before super so pending callbacks are dropped and never reach a binding whose view
        // is gone.
        disposables.clear()
        super.onDestroyView()
    }
}
