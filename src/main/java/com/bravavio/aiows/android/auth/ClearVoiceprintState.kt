/*
 * Resets voiceprint state for an account switch: three stores drop cached data, preferences are
 * cleared, and consent is revoked last.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.voiceprint.RecordingLearningPauseStore
import com.bravavio.aiows.android.voiceprint.VoiceprintConsentGate
import com.bravavio.aiows.android.voiceprint.VoiceprintPreferences
import com.bravavio.aiows.android.voiceprint.VoiceprintRepository
import com.bravavio.aiows.android.voiceprint.VoiceprintSettingsStore

/** 清理声纹相关缓存、偏好并撤销授权 */
internal suspend fun clearVoiceprintState() {
    VoiceprintRepository.clearCacheForAccountSwitch()
    VoiceprintSettingsStore.clearCacheForAccountSwitch()
    RecordingLearningPauseStore.clearCacheForAccountSwitch()
    VoiceprintPreferences.clearForAccountSwitch()
    // This runs after the four clearing calls, so a throw in any of them skips the revoke.
    VoiceprintConsentGate.revoke()
}
