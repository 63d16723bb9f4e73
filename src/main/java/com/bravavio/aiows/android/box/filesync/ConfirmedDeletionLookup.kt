/*
 * Adapts the store's confirmed-deletion query into a function of device and account epoch that
 * returns the store's nullable string result.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceRef

private fun ConfirmedDeletionLookup(
    store: DeviceAutoImportStore,
): (DeviceRef, Long) -> String? = { device, accountEpoch ->
    store.confirmedDeletionForCurrentBinding(device, accountEpoch)
}
