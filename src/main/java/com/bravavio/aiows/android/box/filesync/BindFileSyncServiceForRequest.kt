/*
 * Forwards the intent to the worker's bindFileSyncService and returns its nullable result
 * unchanged.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Intent

internal suspend fun BoxRecoveryWorker.bindFileSyncServiceForRequest(
    serviceIntent: Intent,
): BoxRecoveryWorker.BoundFileSyncService? = bindFileSyncService(serviceIntent)
