/*
 * Runs one action through a ProDemoSession whose callbacks each republish state and drive the
 * transport's capture-identity lifecycle. The callback that calls started also sets the identity
 * observer, and the callback that calls stopped finishes the identity. On exit, the finally block
 * publishes the identity again if it had started and the coroutine is still active.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

internal suspend fun ProDemoPort.executeStep(
    publish: () -> Unit,
    action: ProDemoAction,
    saveAfterLive: Boolean,
    preserveTrialSettings: Boolean,
    cellularVersion: Int?,
    transport: ProDemoTransport,
    emitIdentity: (ProCaptureIdentity) -> Unit,
    started: () -> Unit,
    observed: () -> Unit,
    stopped: () -> Unit
): ProDemoSnapshot {
    // Set only by the start callback; tells the finally block whether identity publishing began.
    var identityPublished = false
    try {
        val session = ProDemoSession(
            this,
            {
                publish()
                identityPublished = true
                transport.identityObserver = emitIdentity
                started()
            },
            { _ ->
                publish()
                transport.publishCaptureIdentity()
            },
            { publish(); observed() },
            {
                publish()
                transport.finishCaptureIdentity()
                stopped()
            }
        )
        return session.execute(action, saveAfterLive, preserveTrialSettings, cellularVersion?.let { transport.issuedUrl(it) })
    } finally {
        if (identityPublished && coroutineContext.isActive) {
            publish()
            transport.publishCaptureIdentity()
        }
    }
}
