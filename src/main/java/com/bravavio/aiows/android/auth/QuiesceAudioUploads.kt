/*
 * A single suspend call that asks the AudioUploadManager instance for this context to quiesce for
 * an account switch.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.upload.AudioUploadManager

internal class QuiesceAudioUploads(
    private val appContext: Context,
) {
    suspend operator fun invoke() {
        AudioUploadManager.getInstance(appContext).quiesceForAccountSwitch()
    }
}
