package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * BLE 续传候选区（「待续传」）阶段闸门
 *
 * **编译期总闸 [compiledIn] → 业务总闸 (ResumeTransferGate) → 供应商真值
 * [SharedPreferencesUtil.isBleCandidateResumeEnabled]** 三级 AND。[isEnabled]
 * 为 BLE 断传/续传挂点的询问点。读取开关出错时按关闭处理。
 */
object BleCandidateResumeGate {

    // 编译期总闸,恒 true。
    val compiledIn: Boolean
        get() = true

    fun isEnabled(): Boolean {
        if (!compiledIn) return false

        // All three levels must be on; the business gate is checked before the preference read.
        if (!ResumeTransferGate.isEnabled()) return false
        return try {
            SharedPreferencesUtil.isBleCandidateResumeEnabled
        } catch (e: Throwable) {
            // Throwable is caught as well, so any failure while reading the setting leaves resume
            // disabled.
            false
        }
    }
}
