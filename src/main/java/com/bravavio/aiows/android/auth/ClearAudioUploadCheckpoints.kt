/*
 * Discards the audio upload checkpoints held by the AudioUploadManager instance obtained from the
 * given context.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.upload.AudioUploadManager

suspend fun clearAudioUploadCheckpoints(appContext: Context) {
    AudioUploadManager.getInstance(appContext).clearCheckpointsForAccountSwitch()
}
