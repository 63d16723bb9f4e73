package com.bravavio.aiows.android.box.filesync

/**
 * Command ordering for Wi-Fi preparation. When a hotspot is already bound,
 * only the Wi-Fi state is polled.
 */
internal object DeviceWifiPrepPlanner {
    enum class Step {
        OPEN_AP,
        FETCH_CREDENTIALS,
        POLL_WIFI_STATE,
    }

    /**
     * A bound hotspot skips opening the AP and fetching credentials; polling always comes last.
     */
    fun steps(hotspotBound: Boolean): List<Step> {
        if (hotspotBound) return listOf(Step.POLL_WIFI_STATE)
        return listOf(Step.OPEN_AP, Step.FETCH_CREDENTIALS, Step.POLL_WIFI_STATE)
    }
}
