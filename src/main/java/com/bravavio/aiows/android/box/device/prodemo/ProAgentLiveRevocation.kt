/*
 * Posts an "end" action for a lease to the device's agent-live-lease endpoint on a shared
 * main-thread scope, resolving to whether the reply marked it accepted.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

object ProAgentLiveRevocation {
    /**
     * SupervisorJob stops one failed request from cancelling others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun end(deviceId: Int, id: String, sameOwner: () -> Boolean, bearer: () -> String?): Deferred<Boolean> = scope.async {
        val api = ProLiveClient(sameOwner, bearer)
        try {
            val body = JsonObject()
            body.addProperty("lease_id", id)
            body.addProperty("action", "end")
            // A missing or non-true "accepted" yields false.
            api.json("/v3/devices/$deviceId/agent-live-lease", body = body)["accepted"]?.asBoolean == true
        } catch (failed: CancellationException) {
            throw failed
        } catch (_: Exception) {
            false
        } finally {
            api.close()
        }
    }
}
