/*
 * Tears down a WiFi boost session in two steps: it asks the device to turn WiFi off and waits for
 * confirmation, then disconnects the phone from the hotspot. Each step times itself, reports
 * through emitTeardownStep and logs. A thrown exception in the first step does not stop the
 * second. The confirmation is written to the caller's wifiOffConfirmed ref and copied into manager
 * fields.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.home.wifi.WifiProvisioningCoordinator
import kotlin.jvm.internal.Ref

internal suspend fun DeviceFileSyncManager.cleanupWifiBoostSession(
    reason: String,
    wifiOffConfirmed: Ref.BooleanRef,
    shutConfirmed: Ref.BooleanRef
): Int {
    val wifiOffStart = System.currentTimeMillis()
    try {
        // If this call throws, wifiOffConfirmed keeps whatever value the caller gave it.
        wifiOffConfirmed.element = sendWifiOffAndAwaitConfirmation(reason)
        emitTeardownStep(
            "wifi_off", wifiOffStart,
            if (wifiOffConfirmed.element) TransferResult.SUCCESS else TransferResult.TIMEOUT
        )
        Log.i("DeviceFileSyncManager", "[WiFi拆链] step=WIFI_OFF confirmed=${wifiOffConfirmed.element}")
    } catch (e: Exception) {
        emitTeardownStep("wifi_off", wifiOffStart, TransferResult.FAILURE, e.javaClass.name)
        Log.e("DeviceFileSyncManager", "[WiFi拆链] step=WIFI_OFF fail: exception=${e.diagnosticException()}")
    }
    val hotspotStart = System.currentTimeMillis()
    try {
        WifiProvisioningCoordinator.getInstance(context).disconnectHotspot()
        emitTeardownStep("disconnect_hotspot", hotspotStart, TransferResult.SUCCESS)
        Log.i("DeviceFileSyncManager", "[WiFi拆链] step=DISCONNECT_HOTSPOT ok")
    } catch (e: Exception) {
        emitTeardownStep("disconnect_hotspot", hotspotStart, TransferResult.FAILURE, e.javaClass.name)
        Log.e("DeviceFileSyncManager", "[WiFi拆链] step=DISCONNECT_HOTSPOT fail: exception=${e.diagnosticException()}")
    }
    wifiOffConfirmedForBleRetry = wifiOffConfirmed.element
    // Set after both steps, whatever their outcome.
    wifiSessionTeardownCompleted = true
    // The returned Int is what Log.i returns. shutConfirmed is only read here, for the log line.
    return Log.i(
        "DeviceFileSyncManager",
        "[WiFi拆链] 完成($reason):" +
            "wifiOffConfirmed=${wifiOffConfirmed.element} shutConfirmed=${shutConfirmed.element}"
    )
}
