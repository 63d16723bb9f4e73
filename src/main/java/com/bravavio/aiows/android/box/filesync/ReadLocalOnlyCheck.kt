/*
 * Wraps the store's local-only read as a function that takes a device and account epoch and
 * returns the store's Boolean.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceRef

private fun ReadLocalOnlyCheck(store: DeviceAutoImportStore): (DeviceRef, Long) -> Boolean = { device, accountEpoch ->
    store.readLocalOnly(device, accountEpoch)
}
