package com.bravavio.aiows.android.trans

import org.robolectric.shadows.ShadowAudioRecord

/**
 * The microphone under Robolectric's AudioRecord: it hears a 440 Hz tone at its own pace (16 kHz mono,
 * 16-bit), each read taking as long as its samples last, as a phone's microphone gives them.
 */
object ToneMicrophone {
    fun on() {
        var sample = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                for (i in 0 until sizeInBytes / 2) {
                    val v = (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 16000)).toInt()
                    audioData[offsetInBytes + 2 * i] = v.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                }
                return sizeInBytes
            }
        })
    }
}
