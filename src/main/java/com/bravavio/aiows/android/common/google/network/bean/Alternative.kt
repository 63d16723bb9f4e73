/*
 * Holds one candidate transcript and its confidence; both default to null.
 */
package com.bravavio.aiows.android.common.google.network.bean

data class Alternative(
    val transcript: String? = null,
    val confidence: Double? = null
)
