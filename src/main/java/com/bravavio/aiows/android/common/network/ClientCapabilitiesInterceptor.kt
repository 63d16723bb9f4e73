/*
 * Stamps every outgoing request with a header listing two client feature tokens, comma-separated,
 * that this build supports.
 */
package com.bravavio.aiows.android.common.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class ClientCapabilitiesInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any existing value for this name rather than adding a second one.
        val request = chain.request().newBuilder()
            .header(HEADER, "$LONG_RECORDING_REVIEW_V1, $SPANISH_AI_NOTE_V1")
            .build()
        return chain.proceed(request)
    }

    companion object {
        const val HEADER = "X-Hera-Client-Capabilities"
        const val LONG_RECORDING_REVIEW_V1 = "long-recording-review-v1"
        const val SPANISH_AI_NOTE_V1 = "spanish-ai-note-v1"
    }
}
