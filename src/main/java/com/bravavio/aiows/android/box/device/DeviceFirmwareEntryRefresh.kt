package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// 设备身份或固件版本变化时，重新发出上游最新的值
fun <T> Flow<T>.refreshOnFirmwareContext(
    runtime: Flow<DeviceRuntimeStatus>,
): Flow<T> =
    combine(
        runtime
            .map { status ->
                Triple(status.identity, status.firmwareVersion, status.wifiFirmwareVersion)
            }
            .distinctUntilChanged(),
    ) { value, _ ->
        value
    }
