package com.bravavio.aiows.android.box.filesync

/**
 * The effective Wi-Fi Boost attempt stage, resolved in this precedence:
 * 1. completed
 * 2. BLE retry
 * 3. error
 * 4. Wi-Fi unavailable for the batch -> BLE fallback
 * 5. Wi-Fi mode awaiting the first byte -> switching channel
 * 6. Wi-Fi mode -> Wi-Fi active
 * 7. socket connected -> switching channel
 * 8. hotspot bound or Wi-Fi state 1 -> establishing channel
 * 9. Wi-Fi state 2 -> connecting device Wi-Fi
 * 10. otherwise starting device Wi-Fi
 */
object WifiBoostStageResolver {

    enum class Stage {
        STARTING_DEVICE_WIFI,
        CONNECTING_DEVICE_WIFI,
        ESTABLISHING_CHANNEL,
        /**
         * The socket is connected, or Wi-Fi mode is active, but no Wi-Fi data
         * byte of the current file has arrived yet.
         */
        SWITCHING_CHANNEL,
        WIFI_ACTIVE,
        FALLBACK_BLE,
        BLE_RETRY,
        COMPLETED,
        ERROR,
    }

    fun resolve(
        syncState: DeviceFileSyncManager.FileSyncState,
        actualWifiMode: Boolean,
        wifiState: Int?,
        hotspotBound: Boolean,
        socketConnected: Boolean,
        wifiUnavailableForBatch: Boolean,
        bleRetryStarted: Boolean,
        /** True while Wi-Fi mode is active but no byte of the current file has arrived over Wi-Fi. */
        wifiAwaitingFirstByte: Boolean = false,
    ): Stage = when {
        // COMPLETED outranks a BLE retry, and a BLE retry outranks ERROR, so a retry hides an
        // earlier error.
        syncState == DeviceFileSyncManager.FileSyncState.COMPLETED -> Stage.COMPLETED
        bleRetryStarted -> Stage.BLE_RETRY
        syncState == DeviceFileSyncManager.FileSyncState.ERROR -> Stage.ERROR
        // Batch-level Wi-Fi unavailability wins over every live Wi-Fi signal below it.
        wifiUnavailableForBatch -> Stage.FALLBACK_BLE
        // Wi-Fi mode without a first byte still shows as switching, so WIFI_ACTIVE appears only
        // once data flows.
        actualWifiMode && wifiAwaitingFirstByte -> Stage.SWITCHING_CHANNEL
        actualWifiMode -> Stage.WIFI_ACTIVE
        socketConnected -> Stage.SWITCHING_CHANNEL
        // Wi-Fi state 1 ranks above state 2 here, so state 1 maps to a later stage than state 2.
        hotspotBound || wifiState == 1 -> Stage.ESTABLISHING_CHANNEL
        wifiState == 2 -> Stage.CONNECTING_DEVICE_WIFI
        else -> Stage.STARTING_DEVICE_WIFI
    }
}
