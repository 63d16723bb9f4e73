/*
 * Hosts the onboarding flow: one container shows a single step fragment at a time, starting with
 * the identity step. Steps call back into this activity to advance, rewind to the identity step,
 * finish into HomeActivity or log out to FirebaseLoginActivity. Navigation state lives in the
 * fragment back stack. The first step is placed without an entry, and goToStep pushes one for each
 * later step, so popping every entry returns to the identity step. System-bar and keyboard insets
 * become padding on the header and the host container.
 */
package com.bravavio.aiows.android.onboarding.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit

import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.databinding.ActivityFigOnboardingBinding
import com.bravavio.aiows.android.home.view.HomeActivity

class OnboardingActivity : BaseActivity() {

    private lateinit var mBinding: ActivityFigOnboardingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        // Edge-to-edge runs before super.onCreate with transparent light bars, so content draws
        // behind the status and navigation bars and attachSystemBarInsets has to add that space
        // back as padding.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)
        mBinding = ActivityFigOnboardingBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        attachSystemBarInsets()

        // Only on a fresh start; after recreation the fragment manager restores the current step
        // and back stack itself, and replacing here would discard the restored step.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                replace(R.id.onboardingHost, OnboardingIdentityFragment())
            }
        }

        handleBackPress()
        ActivityInjector.onActivityPostCreated(this)
    }

    private fun attachSystemBarInsets() {
        // Base paddings are read once, before the listener exists, so each inset dispatch sets
        // base plus inset rather than adding onto the previous result.
        val initialHeaderTop  = mBinding.onboardingHeader.paddingTop
        val initialContentBot = mBinding.onboardingHost.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(mBinding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime  = insets.getInsets(WindowInsetsCompat.Type.ime())
            mBinding.onboardingHeader.updatePadding(top = initialHeaderTop + bars.top)
            // Uses whichever is taller, keyboard or navigation bar: base 16, nav bar 48 and
            // keyboard 800 give 816; with the keyboard hidden (ime 0) it gives 64.
            mBinding.onboardingHost.updatePadding(
                bottom = initialContentBot + maxOf(ime.bottom, bars.bottom)
            )
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    /** Replaces the current step with [fragment], pushing it onto the back stack. */
    fun goToStep(fragment: Fragment) {
        supportFragmentManager.commit {
            setReorderingAllowed(true)
            replace(R.id.onboardingHost, fragment)
            // One unnamed entry per step lets a back press pop a single step and
            // returnToNameAfterRejection pop them all.
            addToBackStack(null)
        }
    }

    /**
     * Pops the whole back stack, returning to the identity step so the name
     * can be corrected.
     */
    fun returnToNameAfterRejection() {
        // A null name with the inclusive flag pops every entry; the identity fragment remains
        // because it was never given a back-stack entry.
        supportFragmentManager.popBackStack(
            null,
            androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
    }

    /**
     * Launches HomeActivity and finishes onboarding.
     */
    fun finishOnboarding() {
        val intent = Intent(this, HomeActivity::class.java).apply {
            // CLEAR_TOP removes any activities above an existing HomeActivity in the task, and
            // finish then removes this activity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
        }
        startActivity(intent)
        finish()
    }

    /**
     * Performs a full logout and navigates to FirebaseLoginActivity, clearing
     * the entire task stack.
     */
    fun handleUnauthorized() {
        // Logout happens before the login screen starts; NEW_TASK with CLEAR_TASK discards every
        // activity in the current task, not only this one.
        HybridAuthManager.getInstance(this).logout()
        val intent = Intent(this, FirebaseLoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    /** Pops back one step; pressing back on the Identity fragment is a no-op. */
    private fun handleBackPress() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // At count zero the callback still consumes the press, so back on the identity
                // step neither pops nor closes the activity.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                }
            }
        })
    }

    override fun onDestroy() {
        // Each lifecycle override here calls the matching ActivityInjector pre hook before super
        // and the post hook after it.
        ActivityInjector.onActivityPreDestroyed(this)
        super.onDestroy()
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
