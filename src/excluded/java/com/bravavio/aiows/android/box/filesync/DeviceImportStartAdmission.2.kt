package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns true only when enqueue accepts the write and its onSubmitted callback fires within 10
 * seconds; a closed admission, a rejected enqueue or a timeout all give false.
 */
internal suspend fun submitImportDownload(
    admission: DeviceImportStartAdmission?,
    additionalGuard: () -> Boolean = { true },
    enqueue: (transferGuard: () -> Boolean, onAdmissionClosed: () -> Unit, onSubmitted: () -> Unit) -> Boolean
): Boolean {
    val submitted = CompletableDeferred<Boolean>()
    val callbackOpen = AtomicBoolean(true)
    // Once this call returns, the guard always answers false, so a late transfer cannot send on a
    // result nobody awaits; a throwing guard also counts as false.
    val transferGuard = {
        if (!callbackOpen.get()) {
            false
        } else {
            runCatching { additionalGuard() && (admission == null || admission.canSend()) }
                .getOrDefault(false)
        }
    }
    if (!enqueue(transferGuard, { submitted.complete(false) }, {
            admission?.onSubmitted()
            submitted.complete(true)
        })
    ) return false
    return try {
        withTimeoutOrNull(10_000) { submitted.await() } == true
    } finally {
        // Runs on timeout and on cancellation too, closing the guard before control leaves.
        callbackOpen.set(false)
    }
}

internal fun requireDownloadSubmitted(
    submitted: Boolean,
    cancellationOwnsTransfer: Boolean
) {
    // With cancellation owning the transfer, a missed submit becomes cancellation rather than a
    // failure.
    if (submitted) return
    if (cancellationOwnsTransfer) {
        throw CancellationException("download cancellation owns transfer")
    }
    error("download write was not submitted")
}
