/*
 * Chooses the catalog check identity from the active device's type.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType

internal fun selectCatalogCheckIdentity(
    defaultIdentity: DeviceCatalogCheckIdentity?,
    mr20Identity: DeviceCatalogCheckIdentity?,
    activeRef: DeviceRef?
): DeviceCatalogCheckIdentity? =
    if (activeRef?.type == DeviceType.MR20) mr20Identity else defaultIdentity
