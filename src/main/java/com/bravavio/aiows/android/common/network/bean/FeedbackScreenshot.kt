package com.bravavio.aiows.android.common.network.bean

/** A screenshot attached to feedback: the image bytes in Base64 (no line wraps). */
data class FeedbackScreenshot(
    val data: String,
)
