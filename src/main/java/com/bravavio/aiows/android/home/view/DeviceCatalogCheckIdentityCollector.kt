/*
 * Any catalog-check identity emission, null or not, leads the DeviceStatusView to render again;
 * the identity is not inspected.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.filesync.DeviceCatalogCheckIdentity
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceCatalogCheckIdentityCollector(private val v: DeviceStatusView) : FlowCollector<DeviceCatalogCheckIdentity?> {
    override suspend fun emit(value: DeviceCatalogCheckIdentity?) {
        v.render()
    }
}
