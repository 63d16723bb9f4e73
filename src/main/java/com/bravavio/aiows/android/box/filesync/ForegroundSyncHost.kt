/*
 * Starts device imports and obtains the foreground sync host they run under.
 * acquireDeviceImportHost takes a ticket from the runtime lease, calls the request callback, then
 * waits up to a timeout for readiness and releases the ticket if it never gets there.
 * requestForegroundSyncHost can wrap such a request so that platform denials become false.
 * Recovery prepares a request and calls hold before handing the request back, and
 * foregroundSyncTypes picks the service type bits.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.pm.ServiceInfo
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal suspend fun awaitCoordinatorImportStart(
    scope: CoroutineScope,
    start: suspend () -> DeviceImportStartResult,
): DeviceImportStartResult {
    // Runs start as a child of scope rather than of the caller, and await rethrows whatever start
    // throws.
    val result = scope.async { start() }
    return result.await()
}

internal fun requestForegroundSyncHost(
    request: () -> Boolean,
    isPlatformDenial: (Exception) -> Boolean,
): Boolean = try {
    request()
} catch (error: Exception) {
    // Only exceptions that the predicate classes as platform denials become false; all others
    // propagate.
    if (isPlatformDenial(error)) {
        false
    } else {
        throw error
    }
}

internal suspend fun acquireDeviceImportHost(
    runtime: DeviceImportRuntimeLease,
    identity: ImportTaskIdentity,
    request: () -> Boolean,
    released: () -> Unit,
    readyTimeoutMs: Long = 5_000,
): Boolean {
    coroutineContext.ensureActive()
    // When the host is already ready, no ticket is taken, so there is nothing to release.
    if (runtime.isReady(identity)) return true
    val ticket = runtime.request(identity)
    var ready = false
    try {
        if (!request()) return false
        val awaited = runtime.awaitReady(ticket, readyTimeoutMs)
        // Checked after the wait so that a cancellation during it is not reported as ready.
        coroutineContext.ensureActive()
        ready = awaited
        return ready
    } catch (error: CancellationException) {
        // Rethrown before the generic catch so that cancellation is not turned into false.
        throw error
    } catch (error: Exception) {
        return false
    } finally {
        // ready stays false on refusal, timeout, error or cancellation, so every path except
        // success releases the ticket; released runs only when release returns true.
        if (!ready && runtime.release(ticket)) {
            released()
        }
    }
}

internal suspend fun acquirePreparedDeviceImportRecovery(
    prepare: () -> DeviceImportFacade.RequestPreparation,
    hold: suspend () -> Boolean,
    failed: suspend (String) -> Unit,
): DeviceFileImportRequest? {
    // Any preparation error other than cancellation is reported through failed and yields null.
    val preparation = try {
        prepare()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        failed("recovery request preparation failed")
        return null
    }
    return when (preparation) {
        is DeviceImportFacade.RequestPreparation.Rejected -> {
            failed(preparation.result.reason)
            null
        }

        is DeviceImportFacade.RequestPreparation.Ready -> {
            val request = preparation.request
            // hold is called only when all three live wrappers are present.
            if (
                request.admission == null ||
                request.liveFiles == null ||
                request.pendingManualAdmission == null
            ) {
                failed("recovery request missing live admission wrappers")
                null
            } else if (hold()) {
                request
            } else {
                failed("foreground host unavailable for recovery")
                null
            }
        }
    }
}

/**
 * For example, physical=true and cloud=false gives only CONNECTED_DEVICE; physical=false gives
 * DATA_SYNC whatever cloud is; both true gives both bits.
 */
internal fun foregroundSyncTypes(physical: Boolean, cloud: Boolean): Int =
    (if (physical) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0) or
        (if (cloud || !physical) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
