package com.bravavio.aiows.android.box.device.cellular

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Polls every two seconds and re-renders setup once the device reports normal mode. */
private suspend fun CellularUploadOptInActivity.waitForNormalMode() {
    while (true) {
        delay(2000L)
        // No check runs while another job is active or normal mode is not awaited.
        if (!waitingForNormal || job?.isActive == true) continue
        val setup = setup ?: continue
        val normal = try {
            setup.isNormalMode()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            continue // retry next tick
        }
        // Both conditions are checked again because they may have changed while the mode query
        // suspended.
        if (normal && waitingForNormal && job?.isActive != true) {
            waitingForNormal = false
            renderSetup()
        }
    }
}
