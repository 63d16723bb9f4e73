package com.bravavio.aiows.android.box.device

/**
 * States without a finished or in-progress import can be imported.
 */
fun DeviceFileSyncState.isImportable(): Boolean = when (this) {
    DeviceFileSyncState.PENDING,
    DeviceFileSyncState.SKIPPED,
    DeviceFileSyncState.UPLOADED,
    DeviceFileSyncState.FAILED -> true

    DeviceFileSyncState.EMPTY,
    DeviceFileSyncState.IMPORTED,
    DeviceFileSyncState.PROCESSING -> false
}

/**
 * Test mode can also re-import files already marked IMPORTED.
 */
fun DeviceFileSyncState.isImportableForTestMode(
    allowImported: Boolean
): Boolean = isImportable() || (allowImported && this == DeviceFileSyncState.IMPORTED)
