/*
 * Removes a reserved clock context from the stored clock journal, handing discard a check that the
 * context's account token is still valid.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.clock.DeviceClockContext
import com.bravavio.aiows.android.box.device.clock.DeviceClockStore

internal fun BleDeviceManager.discardClockFromJournal(reserved: DeviceClockContext) {
    val journal = DeviceClockStore.get(context).journal
    journal.discard(reserved) {
        accountEpochGate.isTokenValid(reserved.identity.account)
    }
}
