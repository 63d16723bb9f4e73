/*
 * Lets one caller at a time wait, with a timeout, for a device session to report idle, which that
 * session's status or disconnect callbacks resolve. A one-shot flag lets a matching reply be
 * handled once until reset clears it.
 */
package com.bravavio.aiows.android.box.device

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal class UnbindCoordinator {
    private data class StatusRequest(
        val session: DeviceSession,
        val result: CompletableDeferred<Boolean>
    )

    @Volatile
    private var statusRequest: StatusRequest? = null
    private val handled = AtomicBoolean(false)

    fun reset() {
        // Completing with false wakes any pending awaitIdleStatus so it returns false instead of
        // waiting out its timeout.
        statusRequest?.result?.complete(false)
        statusRequest = null
        handled.set(false)
    }

    suspend fun awaitIdleStatus(
        session: DeviceSession,
        timeoutMs: Long,
        sendQuery: () -> Boolean
    ): Boolean {
        val request = StatusRequest(session, CompletableDeferred())
        // Throws IllegalStateException if another wait is already in progress.
        check(statusRequest == null)
        statusRequest = request
        return try {
            if (!sendQuery()) return false
            withTimeoutOrNull(timeoutMs) { request.result.await() } == true
        } finally {
            // Clears only its own request, so a request registered after a reset is left in place.
            if (statusRequest === request) statusRequest = null
        }
    }

    // A status value of 0 means the device is idle.
    fun onStatus(session: DeviceSession, value: Int) {
        // Callbacks for other sessions are ignored, and once the result is completed, later values
        // have no effect.
        statusRequest?.takeIf { it.session == session }?.result?.complete(value == 0)
    }

    fun onDisconnected(session: DeviceSession) {
        statusRequest?.takeIf { it.session == session }?.result?.complete(false)
    }

    /**
     * True only for the first caller after construction or reset.
     */
    fun tryHandle(): Boolean = handled.compareAndSet(false, true)

    fun tryHandleReply(
        actualReply: String,
        expectedReply: String,
        expectedSession: DeviceSession?,
        callbackSession: DeviceSession?,
        commandAccepted: Boolean
    ): Boolean =
        commandAccepted &&
            expectedSession != null &&
            expectedSession == callbackSession &&
            actualReply == expectedReply &&
            tryHandle()

    companion object {
        // Example: with isUnbinding false and phase UNBIND_PENDING_DEVICE, this gives false if the
        // user selected the current device and true otherwise.
        fun blocksReconnect(
            isUnbinding: Boolean,
            phase: DeviceBindingPhase,
            userSelectedCurrentDevice: Boolean = false
        ): Boolean = isUnbinding ||
            phase == DeviceBindingPhase.UNBIND_PENDING_SERVER ||
            (phase == DeviceBindingPhase.UNBIND_PENDING_DEVICE && !userSelectedCurrentDevice)
    }
}
