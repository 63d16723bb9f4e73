/*
 * Handles each POST to /v3/offline/bind by parsing the JSON body into a FileOfflineBindRequest. A
 * fresh guard then supplies the review entry. Unapproved or retired entries get a synthetic 200
 * awaiting-review reply that never reaches the network. Every other request is forwarded with a
 * rewritten body. After the reply arrives, the guard re-checks the account and records the
 * outcome, and the response is closed if either step throws.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.google.gson.Gson
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * Intercepts POST /v3/offline/bind. Recordings that are not approved or are
 * retired get a local awaiting-review response; all others are forwarded with
 * the review result applied to the request body.
 */
class LongRecordingBindInterceptor(
    private val guards: () -> LongRecordingBindGuard = { AndroidLongRecordingBindGuard() },
) : Interceptor {

    private val gson = Gson()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.method != "POST" || request.url.encodedPath != "/v3/offline/bind") {
            return chain.proceed(request)
        }

        // A new guard per call captures the account epoch current at that moment.
        val guard = guards()
        val bodyText = request.body?.let { body ->
            val buffer = Buffer()
            body.writeTo(buffer)
            buffer.readUtf8()
        }.orEmpty()
        val input = gson.fromJson(bodyText, FileOfflineBindRequest::class.java)!!
        val entry = guard.prepare(input)
        // The account is verified before either a local reply or a forwarded request is produced.
        guard.requireCurrent()
        // A retired entry is answered locally even when it is approved.
        if (entry != null && (!entry.approved || entry.retired)) {
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("Awaiting recording review")
                .body(
                    gson.toJson(
                        mapOf(
                            "success" to true,
                            "data" to mapOf(
                                "card_id" to input.cardId,
                                "task_id" to entry.taskId,
                                "status" to "awaiting_review",
                                "confirmation_required" to true,
                                "audio_duration_sec" to entry.durationSeconds,
                            ),
                        ),
                    ).toResponseBody("application/json".toMediaType()),
                )
                .build()
        }

        // An approved entry overrides the duration, so 5400 seconds becomes 5400.0, and sets
        // confirmation to true. Otherwise any client-sent confirmation is dropped.
        val proven = if (entry != null && entry.approved) {
            input.copy(
                durationSec = entry.durationSeconds.toDouble(),
                confirmLongRecording = true,
            )
        } else {
            input.copy(confirmLongRecording = null)
        }
        val replacement = request.newBuilder()
            .method("POST", gson.toJson(proven).toRequestBody("application/json".toMediaType()))
            .build()
        val response = chain.proceed(replacement)
        // Closing the response before rethrowing keeps a failed guard check from leaving the
        // connection open.
        return try {
            guard.requireCurrent()
            guard.received(input, entry, response)
            response
        } catch (error: Exception) {
            response.close()
            throw error
        }
    }
}
