/*
 * Keeps an AI note controller in sync until it is destroyed. One child coroutine re-renders on
 * language changes, and another reacts to ready-reading changes; both can wake the main loop. The
 * loop refreshes whenever bindOwner succeeds, running a language refresh once first, then waits on
 * the wake channel.
 */
package com.bravavio.aiows.android.ainote

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Both collectors are children of this scope, so cancelling the caller cancels them too.
 */
internal suspend fun runAiNoteControllerLoop(controller: AiNoteController) = coroutineScope {
    launch {
        AiNoteLanguageRepository.changes.collect {
            if (!controller.bindOwner()) return@collect
            controller.onCardRendering()
            controller.render()
            controller.wake.trySend(Unit)
        }
    }
    launch {
        aiNoteReadyReadings.changes.collect {
            if (!controller.current() || controller.retiringSource) return@collect
            val token = checkNotNull(controller.token)
            // When access is denied and a projection is shown, the projection is cleared, the
            // activity is told and the controller closes; with no projection shown, the event is
            // dropped.
            if (aiNoteReadyReadings.accessDenied(token, checkNotNull(controller.cardId))) {
                if (controller.projectionScope == null) return@collect
                controller.snapshot = null
                controller.analysisBaseWhileRefreshing = null
                controller.activity.onAiNoteAccessRevoked()
                controller.close()
                return@collect
            }
            // Equal cache revisions, including both null, mean nothing changed, so the event is
            // ignored.
            if (controller.projectionScope?.cacheRevision == controller.readingScope()?.cacheRevision) return@collect
            // Captured before the snapshot is cleared, so failed is set only if a projection was
            // already shown.
            val retained = controller.projectionScope != null
            controller.snapshot = null
            controller.onCardRendering()
            controller.failed = retained
            controller.render()
            controller.wake.trySend(Unit)
        }
    }
    var initialSourceProbeComplete = false
    while (!controller.destroyed) {
        if (controller.bindOwner()) {
            if (!initialSourceProbeComplete) {
                // A failed language refresh does not block the first reading load.
                try {
                    aiNoteRequest {
                        AiNoteLanguageRepository.refresh(controller.activity.applicationContext, checkNotNull(controller.token))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
                initialSourceProbeComplete = true
            }
            controller.refresh()
        }
        // Poll faster while a reading or generation is still in progress.
        val boundedRecovery = controller.waitingForInitialReading ||
            controller.generatedProjectionPending ||
            controller.snapshot?.status in setOf("pending", "running") ||
            controller.generation?.status == "processing"
        // Returns early on a wake signal; otherwise it times out after 2 s while work is pending,
        // or after 15 s.
        withTimeoutOrNull(if (boundedRecovery) 2_000L else 15_000L) { controller.wake.receive() }
    }
}
