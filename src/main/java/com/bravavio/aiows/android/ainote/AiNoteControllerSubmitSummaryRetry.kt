/*
 * Sends a generation request for a pending request and applies the server's answer to the
 * controller. On success, the session consumes the generation the request accepts, and the
 * persisted request is removed. Any failure marks the controller failed and may adopt a generation
 * embedded in an HTTP error body; 403, 404 or 409 also drop the request with a message. State
 * changes apply only while the controller is current, and the finally block redraws and wakes it.
 */
package com.bravavio.aiows.android.ainote

import com.google.gson.JsonObject
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.MutationAuthorization
import com.bravavio.aiows.android.common.utils.ToastHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal suspend fun CoroutineScope.submitSummaryRetry(
    controller: AiNoteController,
    next: AiNotePendingGeneration,
) {
    try {
        val body = next.body()
        val response = aiNoteRequest {
            ApiClient.apiService.generateAiNote(
                controller.cardId!!,
                body,
                controller.token!!,
                MutationAuthorization {
                    controller.current() && AiConsentGate.isAccepted()
                },
            )
        }
        check(response.success)
        val generation = requireNotNull(response.data?.generation)
        // A generation for another request throws here and takes the failure path.
        require(next.accepts(generation, controller.cardId!!))
        if (controller.current()) {
            controller.generation = generation
            controller.confirmedRequestId = generation.clientRequestId
            // Only processing or ready generations switch the session language.
            if (generation.status in setOf("processing", "ready")) {
                controller.session.consume(
                    generation,
                    next.readingOverride(
                        generation,
                        controller.followsTranscriptPreference(),
                    ),
                )
            }
            controller.snapshot = null
            controller.projectionRequests.clear()
            controller.failed = false
            // The request is confirmed, so its persisted copy is removed.
            controller.prefs.edit().remove(controller.key()).commit()
            controller.pending = null
            controller.activity.dataLoader.refreshAfterSummaryRetry {
                controller.current()
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (controller.current()) {
            controller.failed = true
            if (error is HttpException) {
                // The error body may carry the stored generation under error.details.generation.
                val embedded = runCatching {
                    controller.gson.fromJson(
                        error.response()?.errorBody()?.string(),
                        JsonObject::class.java,
                    )
                        ?.getAsJsonObject("error")
                        ?.getAsJsonObject("details")
                        ?.get("generation")
                        ?.let {
                            controller.gson.fromJson(it, AiNoteGeneration::class.java)
                        }
                }.getOrNull()
                if (embedded != null && next.accepts(
                        embedded,
                        controller.cardId!!,
                    )) {
                    controller.generation = embedded
                }
            }
            // These codes drop the request for good instead of leaving it for a retry.
            if (error is HttpException && error.code() in setOf(403, 404, 409)) {
                controller.prefs.edit().remove(controller.key()).commit()
                controller.pending = null
                controller.generation = null
                controller.activeSubmission = null
                controller.confirmedRequestId = null
                ToastHelper.showMessage(
                    controller.activity,
                    R.string.summary_retry_unavailable,
                )
            }
        }
    } finally {
        // Runs after success, failure or cancellation, if still current.
        if (controller.current()) {
            controller.render()
            controller.wake.trySend(Unit)
        }
    }
}
