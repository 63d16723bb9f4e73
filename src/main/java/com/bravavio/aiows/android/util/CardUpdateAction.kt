/*
 * Sends a card update that sets the card's info audio_ref field, blocking until the server
 * answers; failures are logged and swallowed rather than thrown.
 */
package com.bravavio.aiows.android.util

import android.content.Context
import android.util.Log

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.MessageCardRequest
import com.bravavio.aiows.android.common.network.bean.AudioRefData

class CardUpdateAction private constructor(private val context: Context) {

    companion object {
        @JvmStatic
        fun patchCardWithCloudUrl(cardId: String, cloudUrl: String) {
            // Wraps the cloud URL as the only given field of the audio reference.
            patchCardAudioRef(cardId, AudioRefData(cloudUrl = cloudUrl))
        }

        @JvmStatic
        fun patchCardAudioRef(cardId: String, audioRefData: AudioRefData) {
            try {
                // Only the nested info.audio_ref map carries data; the first two arguments are
                // null.
                val request = MessageCardRequest(
                    null,
                    null,
                    mapOf("info" to mapOf("audio_ref" to audioRefData))
                )
                // blockingGet holds the calling thread until a response or an error arrives;
                // errors land in the catch below.
                val response = ApiClient.apiService.updateCard(cardId, request).blockingGet()
                // A response without success is neither logged nor reported.
                if (response.success) {
                    Log.d("AudioRecordActivity", "PATCH card $cardId with audio_ref")
                }
            } catch (e: Exception) {
                Log.e("AudioRecordActivity", "Failed to PATCH card: ${e.message}")
            }
        }
    }
}
