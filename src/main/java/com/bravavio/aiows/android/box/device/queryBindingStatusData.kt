/*
 * Suspends on DeviceManager's Rx binding status query for one device name, MAC and bind operation
 * id.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.DeviceManager
import com.bravavio.aiows.android.common.network.bean.BindingStatusData

import kotlinx.coroutines.rx3.await

/**
 * 查询设备绑定状态；接口未成功时返回 null。
 */
internal suspend fun queryBindingStatusData(
    manager: BleDeviceManager,
    binding: DeviceBindingState,
    mac: String,
): BindingStatusData? {
    val response = DeviceManager.getInstance(manager.context)
        .queryBindingStatus(listOf(binding.deviceName), mac, binding.bindOperationId)
        .await()
    // An unsuccessful response gives null even when data is present, and errors raised by await
    // reach the caller.
    return response.data.takeIf { response.success }
}
