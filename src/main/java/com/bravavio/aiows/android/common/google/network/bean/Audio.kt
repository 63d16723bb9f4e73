package com.bravavio.aiows.android.common.google.network.bean

/** The audio of a speech recognition request, its bytes in Base64. */
data class Audio(
    val content: String,
)
