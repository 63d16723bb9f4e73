/*
 * Empties the pending audio upload queue of the context's AudioUploadManager instance on account
 * switch.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.upload.AudioUploadManager

suspend fun clearAudioUploadQueue(appContext: Context) {
    AudioUploadManager.getInstance(appContext).clearQueueForAccountSwitch()
}
