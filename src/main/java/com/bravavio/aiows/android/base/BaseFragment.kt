package com.bravavio.aiows.android.base

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * Base fragment whose [initView] default applies the system-bars top inset to the
 * binding's root view, so each screen does not have to wire
 * [androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener] by hand.
 *
 * Scope: the default [initView] ONLY applies the top inset. It does not touch
 * IME (keyboard), left/right, or bottom padding.
 *
 * Subclasses that need extra setup must still call `super.initView()` to keep the
 * inset behaviour:
 * ```
 * override fun initView() {
 *   super.initView()
 *   // ... extra setup
 * }
 * ```
 *
 * Subclasses that manage their own insets can opt out of the default either by
 * overriding [initView] without calling super, or by setting
 * [consumeStatusBarInset] to `false`:
 * ```
 * override val consumeStatusBarInset = false
 * ```
 * That suppresses the inset listener while keeping the same [initView] call shape.
 */
abstract class BaseFragment<T : ViewBinding> : Fragment() {
    private var _binding: T? = null
    /**
     * Throws between onDestroyView and the next onCreateView; use isViewAlive first from delayed
     * callbacks.
     */
    val mBinding: T get() = _binding!!

    /**
     * Gate for the default inset handling in [initView]. Default `true`, so a fragment
     * that doesn't override it gets the top inset applied to its root. Override to
     * `false` for fragments that handle their own insets (no listener installed).
     */
    protected open val consumeStatusBarInset: Boolean = true

    abstract val bindingInflater: (
        LayoutInflater,
        ViewGroup?,
        Bundle?
    ) -> T

    protected fun isViewAlive(): Boolean = _binding != null && isAdded

    /**
     * The check runs when the posted action executes, not when it is posted, so an action queued
     * before onDestroyView is skipped once _binding is null. The Boolean is whether posting
     * succeeded, not whether action ran.
     */
    protected fun View.postIfViewAlive(action: () -> Unit): Boolean = post {
        if (isViewAlive()) action()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = bindingInflater(inflater, container, savedInstanceState)
        Log.d(
            "BaseFragment",
            "BaseFragment-->currentFragment=${this::class.simpleName}"
        )
        // Runs before the view is returned, so initView can touch mBinding but the view is not yet
        // attached.
        initView()
        return mBinding.root
    }

    /** Finish view setup. Default applies the system-bars top inset to the root view
     *  unless [consumeStatusBarInset] is false. Call `super.initView()` from overrides
     *  to keep this behaviour.
     */
    open fun initView() {
        if (!consumeStatusBarInset) return
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top padding is replaced; left, right and bottom keep whatever the view
            // already had, so an IME or navigation-bar inset is never applied here.
            v.setPadding(
                v.paddingLeft,
                systemBars.top,
                v.paddingRight,
                v.paddingBottom
            )
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so the binding does not outlive the view while the fragment itself
        // is retained.
        _binding = null
    }
}
