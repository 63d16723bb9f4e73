package com.bravavio.aiows.android.db.dao

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * A null check means no currency test; otherwise the read must still be current and the coroutine
 * active, or it throws CancellationException.
 */
internal suspend fun ensureDisplayReadCurrent(current: (() -> Boolean)?) {
	if (current != null) {
		coroutineContext.ensureActive()
		if (!current()) {
			// Thrown as a cancellation, so callers treat a retired read like a cancelled coroutine
			// rather than a failure.
			throw CancellationException("display read retired before cache commit")
		}
	}
}
