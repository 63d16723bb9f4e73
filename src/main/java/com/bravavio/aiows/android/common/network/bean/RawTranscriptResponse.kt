/*
 * Holds a raw transcript reply as a success flag, a transcript payload and an error, each of which
 * may be null.
 */
package com.bravavio.aiows.android.common.network.bean

import java.io.Serializable

data class RawTranscriptResponse(val success: Boolean? = null, val data: RawTranscriptData? = null, val error: Error? = null): Serializable
