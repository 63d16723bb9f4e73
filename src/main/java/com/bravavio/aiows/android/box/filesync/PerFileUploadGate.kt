package com.bravavio.aiows.android.box.filesync

/** Whether a per-file upload should be triggered: always without Wi-Fi boost, otherwise only with an API network. */
object PerFileUploadGate {
    /**
     * Without Wi-Fi boost, this always triggers; with boost, it triggers only when an API network
     * is available.
     */
    fun shouldTrigger(useWifiBoost: Boolean, hasApiNetwork: Boolean): Boolean = !useWifiBoost || hasApiNetwork
}
