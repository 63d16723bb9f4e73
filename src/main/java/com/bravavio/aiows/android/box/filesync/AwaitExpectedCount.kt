/*
 * Suspends until the deferred completes, then returns its integer value.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitExpectedCount(deferred: CompletableDeferred<Int>): Int = deferred.await()
