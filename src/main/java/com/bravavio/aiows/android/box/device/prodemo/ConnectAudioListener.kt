package com.bravavio.aiows.android.box.device.prodemo

import android.os.SystemClock
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Listener of one audio socket of [controller], for run [id] and audio run [aid]; callbacks of an
 * older run or audio run are ignored. Text messages are JSON: `subscription_id` names the
 * playback subscription, `audio_epoch` opens the PCM lease and starts the player, `end` marks the
 * end of the audio. Binary messages are PCM of the open epoch, numbered in arrival order.
 */
internal fun connectAudioListener(controller: ProLiveController, id: Long, aid: Long): WebSocketListener =
    object : WebSocketListener() {
        private fun current() = controller.run == id && controller.audioRun == aid &&
            controller.listenWanted && controller.valid()

        override fun onMessage(webSocket: WebSocket, text: String) {
            controller.scope.launch {
                if (!current()) return@launch
                val message = runCatching { ProLiveWire.json(text) }.getOrNull() ?: return@launch
                ProLiveWire.string(message, "subscription_id")?.let { controller.subscription = it }
                ProLiveWire.string(message, "audio_epoch")?.let { epoch ->
                    val scope = controller.contentScope()
                    val lease = controller.pcmLease
                    if (lease == null || !controller.pcmBuffer.advanceEpoch(lease, scope, epoch)) {
                        controller.pcmLease = controller.pcmBuffer.open(scope, epoch)
                        controller.lastAudioSequence = 0L
                    }
                    controller.formatReady = true
                    controller.mediaEpochs++
                    controller.player.play(controller.pcmBuffer, controller.pcmLease!!)
                }
                if (message.get("end")?.asBoolean == true) controller.finishAudio(id, aid)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val pcm = bytes.toByteArray()
            controller.scope.launch {
                val lease = controller.pcmLease
                if (!current() || !controller.formatReady || lease == null) return@launch
                val sequence = controller.lastAudioSequence + 1
                if (controller.pcmBuffer.offer(lease, sequence, pcm)) {
                    controller.lastAudioSequence = sequence
                    controller.receivedPcmBytes += pcm.size
                    controller.lastAudioAt = SystemClock.elapsedRealtime()
                    if (controller.awaitingRecovery) {
                        controller.awaitingRecovery = false
                        controller.waitingForSource = false
                        controller.recoveryCount++
                    }
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            controller.scope.launch {
                if (!current()) return@launch
                controller.disconnects++
                controller.stopListening("声音连接中断，请重试", failed = true)
            }
        }
    }
