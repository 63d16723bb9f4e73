/*
 * Implements CellularConfigTransport for when no Bluetooth channel exists. Writes and reads both
 * return Unavailable with the fixed reason code, canDeliver is always false and setTransferMode
 * always reports false.
 */
package com.bravavio.aiows.android.box.device.cellular

/**
 * 无蓝牙通道的显式实现：下发与读取一律返回 Unavailable，不可投递。
 */
object UndefinedCellularConfigTransport : CellularConfigTransport {
    /** 无蓝牙通道时 Unavailable 的原因码。 */
    const val REASON_COMMAND_UNDEFINED = "ble_channel_absent"

    /**
     * The only side effect is the log line; nothing reaches the device.
     */
    override suspend fun writePackage(deviceMac: String, configPackage: CellularConfigPackage): CellularConfigWriteResult {
        cellularLog("无蓝牙通道，退化为仅改服务端期望态: configVersion=${configPackage.configVersion}")
        return CellularConfigWriteResult.Unavailable(REASON_COMMAND_UNDEFINED)
    }

    override suspend fun readAppliedConfig(deviceMac: String): CellularConfigReadResult =
        CellularConfigReadResult.Unavailable(REASON_COMMAND_UNDEFINED)

    override fun canDeliver(deviceMac: String): Boolean = false

    override suspend fun setTransferMode(deviceMac: String, mode: CellularBleProtocol.TransferMode): Boolean = false
}
