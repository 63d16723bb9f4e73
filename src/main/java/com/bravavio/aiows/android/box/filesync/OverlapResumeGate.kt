/*
 * Reports overlap resume as enabled only when the compiled-in flag, the resume transfer gate and
 * the stored preference all allow it; a failing preference read counts as off.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * 断点续传重叠重下的双闸单一真值.
 */
object OverlapResumeGate {

    val compiledIn: Boolean
        get() = true

    fun isEnabled(): Boolean {
        if (!compiledIn) return false
        if (!ResumeTransferGate.isEnabled()) return false
        return try {
            SharedPreferencesUtil.isOverlapResumeEnabled
        } catch (_: Throwable) {
            false
        }
    }
}
