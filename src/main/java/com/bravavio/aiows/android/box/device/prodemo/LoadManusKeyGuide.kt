/*
 * Holds off guideMissingManusKey until the activity is resumed, suspending the caller until then.
 */
package com.bravavio.aiows.android.box.device.prodemo

import androidx.lifecycle.withResumed

internal class LoadManusKeyGuide(private val activity: ProVoiceActivity) {
    suspend fun guideWhenResumed() {
        activity.lifecycle.withResumed {
            activity.guideMissingManusKey()
        }
    }
}
