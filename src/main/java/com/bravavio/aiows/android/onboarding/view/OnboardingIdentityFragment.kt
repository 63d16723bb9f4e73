/*
 * Collects the name and optional professional role for the first onboarding step. It seeds both
 * fields from the activity-scoped OnboardingViewModel and writes the trimmed values back only when
 * Continue is pressed. The view model also carries two flags. The rejection flag drives the error,
 * focus and keyboard state, and any edit clears it. A one-shot flag chooses whether Continue moves
 * on to the about-you step or the intro step through OnboardingActivity.goToStep.
 */
package com.bravavio.aiows.android.onboarding.view

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.activityViewModels

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.databinding.FragmentOnboardingV2IdentityBinding
import com.bravavio.aiows.android.onboarding.viewmodel.OnboardingViewModel

/**
 * Step 1 — name and professional role.
 *
 * Continue is disabled until the name field has non-whitespace content
 * (professional role is optional and does not validate required-ness).
 * On [OnboardingViewModel.nameRejected], the existing name is preserved,
 * an error is shown and the field receives focus to trigger the keyboard.
 */
class OnboardingIdentityFragment : BaseFragment<FragmentOnboardingV2IdentityBinding>() {

    /**
     * Scoped to the host activity, so name, role and flags outlive this fragment's view across
     * step changes.
     */
    private val viewModel: OnboardingViewModel by activityViewModels()

    override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentOnboardingV2IdentityBinding =
        { inflater, container, _ ->
            FragmentOnboardingV2IdentityBinding.inflate(inflater, container, false)
        }

    /**
     * The status-bar inset is not consumed here; OnboardingActivity applies
     * the system-bar insets as padding itself.
     */
    override val consumeStatusBarInset: Boolean = false

    override fun initView() {
        super.initView()

        // Fields are filled before the TextWatcher is attached, so this restore neither resets
        // nameRejected nor clears the error set below.
        mBinding.identityNameInput.setText(viewModel.name)
        mBinding.identityRoleInput.setText(viewModel.professionalRole)

        applyContinueEnabled(viewModel.name.isNotBlank())

        mBinding.identityNameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                viewModel.nameRejected = false
                mBinding.identityNameInput.error = null
                // Whitespace-only text such as "  " counts as blank and keeps Continue disabled.
                applyContinueEnabled(!s.isNullOrBlank())
            }
        })

        if (viewModel.nameRejected) {
            mBinding.identityNameInput.error = getString(R.string.about_you_name_rejected)
            mBinding.identityNameInput.requestFocus()
            // Deferred to a later message-queue pass so the focused field is attached first; the
            // view check skips the request if the view was destroyed in the meantime.
            mBinding.identityNameInput.post {
                if (view == null) return@post
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(mBinding.identityNameInput, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        mBinding.identityContinueBtn.setOnClickListener {
            // The click repeats the blank check on trimmed text: surrounding spaces are stripped
            // before saving, and an empty result does nothing.
            val name = mBinding.identityNameInput.text?.toString()?.trim().orEmpty()
            if (name.isEmpty()) return@setOnClickListener
            viewModel.nameRejected = false
            viewModel.name = name
            viewModel.professionalRole = mBinding.identityRoleInput.text?.toString()?.trim().orEmpty()

            // After a name correction the flag routes back to the about-you step, otherwise to the
            // intro step; it is cleared at once so it affects a single pass.
            val nextFragment: BaseFragment<*> = if (viewModel.returnToDraftAfterNameCorrection) {
                OnboardingAboutYouFragment()
            } else {
                OnboardingIntroFragment()
            }
            viewModel.returnToDraftAfterNameCorrection = false
            (activity as? OnboardingActivity)?.goToStep(nextFragment)
        }
    }

    private fun applyContinueEnabled(enabled: Boolean) {
        mBinding.identityContinueBtn.isEnabled = enabled
        // The disabled state is shown at 20% opacity.
        mBinding.identityContinueBtn.alpha = if (enabled) 1f else 0.2f
    }
}
