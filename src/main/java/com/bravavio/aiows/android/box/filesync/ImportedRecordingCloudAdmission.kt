/*
 * Hands an imported recording, with an optional batch context, to FileSyncService and waits for
 * the service to accept it. The service is started in foreground mode and then bound. The
 * connection callbacks complete a deferred that launch awaits before asking the service for
 * admission. A failed step, or any status that BoxOrderedQueueAdmissionMapper does not map to
 * SUCCESS, throws, and a requested binding is unbound afterwards.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class ImportedRecordingCloudAdmission(context: Context) {
    /**
     * The application context keeps the binding independent of the caller's lifecycle, and the
     * same context is used for both bind and unbind.
     */
    private val context = context.applicationContext

    suspend fun launch(
        recording: ImportedRecording,
        batchContext: Mr20SyncBatchContext? = null
    ) {
        // Runs on the main thread, where ServiceConnection callbacks arrive; immediate skips
        // redispatching when already there.
        withContext(Dispatchers.Main.immediate) {
            // Only the first completion counts, so a disconnect after a successful connect does
            // not change the awaited result.
            val binderDeferred = CompletableDeferred<FileSyncService>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    val binder = service as? FileSyncService.FileSyncBinder
                    val binding = binder?.getService()
                    if (binding == null) {
                        binderDeferred.completeExceptionally(
                            IllegalStateException("FileSyncService binder unavailable")
                        )
                    } else {
                        binderDeferred.complete(binding)
                    }
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    binderDeferred.completeExceptionally(
                        IllegalStateException("FileSyncService disconnected")
                    )
                }

                // A dead binding fails the wait the same way a disconnect does.
                override fun onBindingDied(name: ComponentName?) = onServiceDisconnected(name)

                override fun onNullBinding(name: ComponentName?) = onServiceDisconnected(name)
            }

            var bound = false
            var bindRequested = false
            try {
                val intent = Intent(context, FileSyncService::class.java).also {
                    ContextCompat.startForegroundService(context, it)
                }
                // Set before bindService so the finally block still unbinds if bindService itself
                // throws.
                bindRequested = true
                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                if (!bound) {
                    throw IllegalStateException("FileSyncService bind rejected")
                }
                // Waits at most 10,000 ms for a callback; a null from the timeout is turned into
                // an exception.
                val service = withTimeoutOrNull(BIND_TIMEOUT_MS) {
                    binderDeferred.await()
                } ?: throw IllegalStateException("FileSyncService bind timed out")
                // A missing admission answer counts as a timeout
                val admission = withTimeoutOrNull(ADMISSION_TIMEOUT_MS) {
                    service.requestImportedRecordingAdmission(recording, batchContext)
                } ?: OrderedQueueAdmission(OrderedQueueAdmissionStatus.TIMEOUT)
                Log.i(TAG, "共享上传入队确认: result=${admission.status}")
                // Only a SUCCESS worker outcome lets launch return normally; every other status
                // throws.
                if (BoxOrderedQueueAdmissionMapper.toWorkerOutcome(
                        admission.status
                    ) != WorkerAdmissionOutcome.SUCCESS
                ) {
                    throw IllegalStateException(
                        "FileSyncService admission ${admission.status}"
                    )
                }
            } catch (error: Exception) {
                Log.w(TAG, "共享上传交接未完成: ${error.javaClass.simpleName}")
                // The failure is rethrown unchanged so callers see the original exception; only
                // its class name is logged.
                throw error
            } finally {
                if (bindRequested) {
                    try {
                        // Unbinding is skipped when no bind was requested; an
                        // IllegalArgumentException from unbindService is ignored.
                        context.unbindService(connection)
                    } catch (_: IllegalArgumentException) {
                    }
                }
            }
        }
    }

    private companion object {
        const val TAG = "Mr20CloudAdmission"
        const val BIND_TIMEOUT_MS = 10_000L
        /**
         * The bind wait and the admission wait are separate, so together they can take up to
         * 25,000 ms.
         */
        const val ADMISSION_TIMEOUT_MS = 15_000L
    }
}
