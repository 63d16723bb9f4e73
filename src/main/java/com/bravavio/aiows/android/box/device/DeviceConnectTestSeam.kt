package com.bravavio.aiows.android.box.device

import android.bluetooth.BluetoothDevice

/** Scoped testing seam for verifying BLE ownership without Android instrumentation. 用于在禁止 Android 测试时验证 BLE 生命周期归属。 */
internal object DeviceConnectTestSeam {
    /**
     * Always false, so callers take the real BLE start path.
     */
    fun startIfOverridden(device: BluetoothDevice, type: DeviceType): Boolean = false

    /**
     * Always null, meaning no override handled the handshake write.
     */
    fun writeHandshakeIfOverridden(bytes: ByteArray): Boolean? = null
}
