/*
 * Sets up an import task coordinator from a context, a repository, wall and monotonic clock
 * functions and a work dispatcher, and holds slots for two reconcile jobs, a mutex and a counter.
 * Its companion turns an audio duration into an estimated byte count.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.bravavio.aiows.android.box.device.DeviceType
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImportTaskOrchestrator
@OptIn(ExperimentalCoroutinesApi::class)
@VisibleForTesting
constructor(
	private val context: Context,
	private val repository: ImportTaskRepository,
	evidenceSource: EvidenceSource?,
	private val clock: () -> Long = { System.currentTimeMillis() },
	private val monotonicClock: () -> Long = { SystemClock.elapsedRealtime() },
	private val liveWorkDispatcher: CoroutineDispatcher = Dispatchers.IO,
	private val admissionClosed: Boolean = true,
	private val reconcileTimeoutMs: Long
) {
	companion object {
		private const val TAG = "ImportTaskOrchestrator"

		/**
		 * 16,000 samples per second times 2 bytes per sample gives 32,000 bytes per second.
		 */
		private const val PCM_16KHZ_16BIT_MONO_BYTES_PER_SECOND = 16_000L * 2L

		/**
		 * Int times Long is computed as Long, so large durations don't overflow Int; for example
		 * 10 s gives 10 × 32,000 / 8 = 40,000 bytes.
		 */
		internal fun durationEstimateBytes(durationSec: Int): Long =
			durationSec * PCM_16KHZ_16BIT_MONO_BYTES_PER_SECOND / 8L

		/** 日志失败不影响调用方。 */
		private inline fun logSafe(block: () -> Unit) {
			try {
				block()
			} catch (e: Throwable) {
			}
		}
	}

	private var reconcileEvidenceJob: Job? = null
	private var reconcileTimeoutJob: Job? = null
	// SupervisorJob lets one child fail without cancelling the scope or its other children.
	private val scope = CoroutineScope(SupervisorJob() + liveWorkDispatcher)
	private val reconcileTimeoutGeneration = AtomicLong()
	private val reconcileEvidenceMutex = kotlinx.coroutines.sync.Mutex()
}
