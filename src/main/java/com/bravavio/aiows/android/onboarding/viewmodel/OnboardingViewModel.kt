/*
 * Keeps onboarding name, role, intro text, name-rejection flags and an optional draft as plain
 * mutable fields, without change notifications.
 */
package com.bravavio.aiows.android.onboarding.viewmodel

import androidx.lifecycle.ViewModel

/**
 * Onboarding 状态管理
 * 管理姓名、职业/角色、介绍文本等状态
 */
class OnboardingViewModel : ViewModel() {
    var name: String = ""
    var professionalRole: String = ""
    var introText: String = ""
    var nameRejected: Boolean = false
    var returnToDraftAfterNameCorrection: Boolean = false
    var draft: String? = null
}
