/*
 * Refreshes the panel's auth, then fetches JSON from its capability path through the panel's
 * client.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject

internal class ModesLoader(private val panel: ProAgentLivePanel) {
    suspend operator fun invoke(): JsonObject {
        panel.refreshAuth()
        return panel.client.json(panel.capabilityPath)
    }
}
