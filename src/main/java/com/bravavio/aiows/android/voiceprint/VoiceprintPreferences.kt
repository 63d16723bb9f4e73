/*
 * Persists two voiceprint flags in shared preferences; each reads false when unset.
 */
package com.bravavio.aiows.android.voiceprint

import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

internal object VoiceprintPreferences {
    private const val KEY_SELF_NAMED_PROMPT_SHOWN = "voiceprint_self_named_prompt_shown"
    private const val KEY_SELF_ENROLLED = "voiceprint_self_enrolled_cache"

    var selfNamedPromptShown: Boolean
        get() = SharedPreferencesUtil.getBoolean(KEY_SELF_NAMED_PROMPT_SHOWN, false)
        set(value) = SharedPreferencesUtil.putBoolean(KEY_SELF_NAMED_PROMPT_SHOWN, value)

    var selfEnrolled: Boolean
        get() = SharedPreferencesUtil.getBoolean(KEY_SELF_ENROLLED, false)
        set(value) = SharedPreferencesUtil.putBoolean(KEY_SELF_ENROLLED, value)

    /**
     * Writes false rather than removing keys, which reads the same as a never-set key, so the next
     * account starts fresh.
     */
    fun clearForAccountSwitch() {
        selfNamedPromptShown = false
        selfEnrolled = false
    }
}
