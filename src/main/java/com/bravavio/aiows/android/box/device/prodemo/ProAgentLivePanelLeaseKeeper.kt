package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.common.dialog.AiConsentGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Loops until the scope is cancelled, checking the lease every 4 seconds; a null lease is skipped
 * without a request.
 */
private suspend fun keepLeaseAlive(panel: ProAgentLivePanel, scope: CoroutineScope) {
    while (scope.isActive) {
        val s = panel.lease
        if (s != null) {
            // Without consent the lease is not renewed but released.
            if (AiConsentGate.isAccepted()) {
                // Anything other than a confirmed renew releases the lease.
                val renewed = panel.checked { panel.leaseRequest(s, "renew") }
                // A null or false result from the checked renew both count as not renewed.
                if (renewed != true) panel.releaseLease(s)
            } else {
                panel.releaseLease(s)
            }
        }
        delay(4_000)
    }
}
