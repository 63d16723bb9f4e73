/*
 * Runs one active MR20 BLE transfer session and cleans up on every exit path. run starts a
 * host-loss watcher, calls runTransfer, and sends each exception type either to a cancellation
 * settlement or to a failure path that records, checkpoints and notifies the batch. releaseBatch
 * then runs under NonCancellable to stop the watcher, detach the session and settle the deferred
 * batch. The outer finally releases the control channel and wakes the deletion coordinator.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.common.log.TransferResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Executes one active BLE transfer under a whole-body try/finally.
 */
internal class ActiveSessionLaunchCoroutine(
    private val transport: Mr20BleImportTransport,
    private val session: Mr20BleImportTransport.ActiveSession
) {
    suspend fun run() {
        // The watcher is launched in the transport scope rather than this coroutine, so
        // releaseBatch must cancel it explicitly.
        val listener = transport.scope.launch {
            hostLossWatcher(transport = transport, session = session)
        }
        // These flags become releaseBatch's retain argument, which is true only after a completed
        // transfer or a cancellation that settled true; failure paths leave both false.
        var cancelled = false
        var completed = false
        try {
            try {
                session.runTransfer()
                completed = true
            } catch (_: Mr20BleImportTransport.ShortReadNeedsUserWifi) {
                cancelled = true
            } catch (error: Mr20BleImportTransport.CancelRequested) {
                cancelled = session.settleCancellation()
            } catch (failure: Mr20BleImportTransport.TaskMutationFailure) {
                Log.e(
                    "Mr20BleImport",
                    "MR20 任务事实未耐久，批次停止: " +
                        "${session.request.identity.toLogString()} reason=${failure.message}",
                    failure.cause
                )
                session.notifyBatchFailure(failure.message ?: "")
            } catch (failure: Mr20BleImportTransport.TransferFailure) {
                if (session.cancellationRequested.get()) {
                    cancelled = session.settleCancellation()
                } else {
                    val reason = failure.message.orEmpty()
                    // A salvage error is only logged, so the failure reporting below still runs.
                    runCatching { session.salvageQueuedPayload(reason) }
                        .onFailure { salvageFailure ->
                            Log.w(
                                "Mr20BleImport",
                                "MR20 中断前数据打捞失败: ${salvageFailure.javaClass.simpleName}"
                            )
                        }
                    session.emitCurrentByteFailure(reason)
                    session.stateMachine.fail(reason)
                    session.checkpointForRecovery("failure_checkpoint")
                    session.notifyBatchFailure(reason, failure.transferBlock)
                    session.drainAfterFailure()
                }
            } catch (error: Throwable) {
                // A coroutine cancellation the session did not request is rethrown so cancellation
                // propagates, and the finally blocks still release the batch; a requested one is
                // settled like any other cancel.
                if (error is CancellationException && !session.cancellationRequested.get()) throw error
                if (session.cancellationRequested.get()) {
                    cancelled = session.settleCancellation()
                } else {
                    val reason = "unexpected MR20 transfer failure: ${error.javaClass.simpleName}"
                    session.emitCurrentByteFailure(reason)
                    session.stateMachine.fail(reason)
                    session.checkpointForRecovery("unexpected_failure_checkpoint")
                    session.notifyBatchFailure(reason)
                    session.drainAfterFailure()
                }
            } finally {
                // NonCancellable lets the suspending release finish even while this coroutine is
                // being cancelled, for example after the rethrow above.
                withContext(NonCancellable) {
                    releaseBatch(listener = listener, cancelled = cancelled, retain = completed || cancelled)
                }
            }
        } finally {
            // This runs even if releaseBatch throws, so the control channel is released on every
            // path.
            session.manager.onControlChannelReleased()
            FileSyncCoordinator.getInstance(transport.appContext)
                .deletionCoordinator.wakeUp()
        }
    }

    private suspend fun releaseBatch(
        listener: Job,
        cancelled: Boolean,
        retain: Boolean
    ) {
        listener.cancel()
        // A cleanup error is logged and deferred so the release steps after it still run.
        runCatching {
            session.lossCandidates.removeTask(session.request.identity)
        }.onFailure { error ->
            Log.w("Mr20BleImport", "short-read candidate cleanup deferred: ${error.javaClass.simpleName}")
        }

        completeMr20CancellationAfterRelease(
            cancelResult = session.cancelResult,
            cancellationRequested = session.cancellationRequested::get,
            settleCancelled = cancelled
        ) {
            session.ble.setFileTransferTap(null)
            session.diagnostics.teardownStep(
                session.file,
                "listener_detached",
                session.elapsedMs(),
                TransferResult.SUCCESS
            )
            session.manager.setFileSyncInProgress(false)
            session.events.close()
            // transport.active is cleared only if it still points to this session, so a newer
            // session is left in place; pending pause waiters are rejected under the same lock.
            synchronized(transport.activeLock) {
                if (transport.active === session) transport.active = null
                session.pauseGate.rejectPending()
            }
            session.diagnostics.teardownStep(
                session.file,
                "session_released",
                session.elapsedMs(),
                TransferResult.SUCCESS
            )
        }

        val identity = session.request.identity
        val lifecycleReleased = transport.lifecycle
            .onDeferredBatchReleased(identity, retainUrgentBatch = retain)
        // A false return only logs a warning and does not stop the release.
        if (!lifecycleReleased) {
            Log.w("Mr20BleImport", "MR20 deferred batch settlement retained its durable owner")
        }
    }
}
