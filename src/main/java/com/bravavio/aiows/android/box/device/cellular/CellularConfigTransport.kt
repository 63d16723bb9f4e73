package com.bravavio.aiows.android.box.device.cellular

import android.util.Log

interface CellularConfigTransport {

    /** Synchronous pre-check whether a package can currently be delivered to [deviceMac]. */
    fun canDeliver(deviceMac: String): Boolean

    /**
     * Per-device preparation before the first write. Returns true when the device can
     * accept the write. The default does nothing and returns true.
     */
    suspend fun prepareDelivery(deviceMac: String): Boolean = true

    /**
     * Reports what the device already holds, so a caller can compare version and upload flag
     * before writing.
     */
    suspend fun readAppliedConfig(deviceMac: String): CellularConfigReadResult

    suspend fun writePackage(deviceMac: String, configPackage: CellularConfigPackage): CellularConfigWriteResult

    suspend fun setTransferMode(deviceMac: String, mode: CellularBleProtocol.TransferMode): Boolean
}

private const val TAG = "CellularUpload"

/**
 * Logging failures are swallowed, so a missing Android logger, as in plain JVM tests, cannot break
 * a delivery.
 */
internal fun cellularLog(message: String) {
    runCatching { Log.i(TAG, message) }
}
