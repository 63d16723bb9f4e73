/*
 * Pairs the recognition Config with its Audio; both are required.
 */
package com.bravavio.aiows.android.common.google.network.bean

data class SpeechRecognitionRequest(
    val config: Config,
    val audio: Audio
)
