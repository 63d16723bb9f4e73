/*
 * Four fixed notice values; reordering the entries changes their ordinals.
 */
package com.bravavio.aiows.android.box.device.prodemo

enum class ProUiNotice {
    RECEPTION_ENDED,
    CONNECTION_FAILED,
    TRANSCRIPTION_UNAVAILABLE,
    AUDIO_INTERRUPTED,
}
