package com.bravavio.aiows.android.onboarding.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentOnboardingV2AboutYouBinding
import com.bravavio.aiows.android.memory.network.AboutYouCache
import com.bravavio.aiows.android.memory.network.AboutYouNameFailurePolicy
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.onboarding.viewmodel.OnboardingViewModel
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Onboarding "About you" screen: the user edits a self-intro and saves it together with the
 * name and professional role collected earlier, which finishes onboarding.
 */
class OnboardingAboutYouFragment : BaseFragment<FragmentOnboardingV2AboutYouBinding>() {

    private val viewModel: OnboardingViewModel by activityViewModels()
    private val disposables = CompositeDisposable()

    override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentOnboardingV2AboutYouBinding
        get() = { inflater, container, _ ->
            FragmentOnboardingV2AboutYouBinding.inflate(inflater, container, false)
        }

    override val consumeStatusBarInset: Boolean = false

    override fun initView() {
        super.initView()

        // Reuse the cached draft only when the input is still empty.
        if (mBinding.aboutDraftInput.text.isNullOrBlank()) {
            viewModel.draft?.let { mBinding.aboutDraftInput.setText(it) }
        }

        // The saving flag blocks repeat taps before the buttons are disabled.
        mBinding.aboutSaveBtn.setOnClickListener { if (!saving) save(collectEdited()) }
    }

    private fun collectEdited(): String? {
        // Blank or whitespace-only input is sent as a null profile.
        val trimmed = mBinding.aboutDraftInput.text?.toString()?.trim().orEmpty()
        return trimmed.takeIf { it.isNotEmpty() }
    }

    private fun save(profile: String?) {
        setSaving(true)
        disposables.add(MemoryRepository.subscribeUi(
            MemoryRepository.saveOnboardingProfile(
                viewModel.name, viewModel.professionalRole, profile
            )
        ) { result ->
            if (!isAdded || view == null) return@subscribeUi
            when (result) {
                is MemoryResult.Success -> {
                    // Keep the saved edit cached in the shared view model.
                    viewModel.draft = profile
                    // Caches the server's returned profile, not the local text.
                    AboutYouCache.put(result.data)
                    (activity as? OnboardingActivity)?.finishOnboarding()
                }
                // Saving state is not reset here, so the inputs stay disabled.
                MemoryResult.Unauthorized -> (activity as? OnboardingActivity)?.handleUnauthorized()
                is MemoryResult.Failure -> {
                    // Re-enabled before branching, so both failure paths leave the form editable.
                    setSaving(false)
                    if (AboutYouNameFailurePolicy.isRejected(result.code)) {
                        /* Keep the current text and send the user back to correct the name,
                           returning to this draft afterwards. */
                        viewModel.draft = mBinding.aboutDraftInput.text?.toString()
                        viewModel.nameRejected = true
                        // Together with nameRejected, this tells the name step to come back to
                        // this draft.
                        viewModel.returnToDraftAfterNameCorrection = true
                        (activity as? OnboardingActivity)?.returnToNameAfterRejection()
                    } else {
                        ToastHelper.showMessageSafe(requireActivity(), result.message)
                    }
                }
            }
        })
    }

    private fun setSaving(active: Boolean) {
        saving = active
        mBinding.aboutDraftInput.isEnabled = !active
        mBinding.aboutSaveBtn.isEnabled = !active
        // Dim the button while saving.
        mBinding.aboutSaveBtn.alpha = if (active) 0.2f else 1f
        // The label itself carries the progress state.
        mBinding.aboutSaveLabel.setText(
            if (active) R.string.onboarding_v2_saving else R.string.onboarding_v2_about_save
        )
    }

    /** Set synchronously by the save tap above, so a re-tap before the request completes
     *  doesn't send the profile a second time. */
    private var saving = false

    override fun onDestroyView() {
        // Disposing the pending save means its callback won't run against a destroyed binding.
        disposables.clear()
        saving = false
        super.onDestroyView()
    }
}
