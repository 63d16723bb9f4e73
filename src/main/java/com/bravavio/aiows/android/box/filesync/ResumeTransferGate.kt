package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * Rollout switch for the resumable-upload feature: a compiled-in flag combined
 * with the user preference SharedPreferencesUtil.isResumeTransferEnabled.
 */
internal object ResumeTransferGate {

    // Fail-closed: any pref read failure -> false.
    fun isEnabled(): Boolean {
        // When compiledIn is false the preference is never read.
        if (!compiledIn) return false
        return try { SharedPreferencesUtil.isResumeTransferEnabled } catch (e: Throwable) { false }
    }

    /**
     * A getter rather than a constant, so the check above is not folded away at compile time.
     */
    val compiledIn: Boolean get() = true
}
