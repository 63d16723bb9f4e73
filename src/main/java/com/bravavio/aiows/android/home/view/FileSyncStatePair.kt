/*
 * Bundles a file-sync state and a catalog-check identity into a Pair with fileSync first; either
 * side may be null and is passed through unchecked.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.filesync.DeviceCatalogCheckIdentity
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager

internal fun fileSyncStatePair(
    fileSync: DeviceFileSyncManager.FileSyncState?,
    identity: DeviceCatalogCheckIdentity?
): Pair<DeviceFileSyncManager.FileSyncState?, DeviceCatalogCheckIdentity?> = fileSync to identity
