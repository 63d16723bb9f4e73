package com.bravavio.aiows.android.box.device.cellular

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.BleControlSession

import kotlinx.coroutines.channels.Channel

/**
 * Runs the write transaction for [configPackage] and, when the device rejects it with an error
 * code that maps to a recovery, either re-authenticates and writes again or reruns the whole
 * transaction once.
 */
internal suspend fun BleCellularConfigTransport.writePackageFlow(
    ble: BleClient,
    signals: Channel<BleControlSession.Signal>,
    deviceMac: String,
    configPackage: CellularConfigPackage
): CellularConfigWriteResult {
    // One epoch is used for every retry and the reauth, so a session change mid-flow is seen by
    // those calls rather than silently adopted.
    val epoch = ble.currentSessionEpoch()
    unreachableReason(deviceMac)?.let { return CellularConfigWriteResult.Unavailable(it) }
    val write = runWriteTransaction(ble, signals, configPackage, deviceMac, epoch)
    // Only a Rejected result with a mapped error code triggers recovery. Success and other
    // failures return unchanged.
    return when (val recovery = (write as? CellularConfigWriteResult.Rejected)?.let { CpwRecovery.of(it.errorCode) }) {
        null -> write
        CpwRecovery.REAUTH_THEN_RETRY -> {
            // If reauthentication fails, the original rejection is returned, not a new error.
            if (!reauthenticate(ble, signals, deviceMac, epoch)) {
                cellularLog("重做 APP&SK 失败，不再重试写入")
                write
            } else {
                // At most one retry happens, and its result is returned as is, even if it is
                // rejected again.
                runWriteTransaction(ble, signals, configPackage, deviceMac, epoch)
            }
        }

        CpwRecovery.RETRY_TRANSACTION -> {
            cellularLog("事务被判 ${(write as CellularConfigWriteResult.Rejected).errorCode}，整事务重来一次")
            runWriteTransaction(ble, signals, configPackage, deviceMac, epoch)
        }

        CpwRecovery.REISSUE, CpwRecovery.NONE -> write
    }
}
