package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

/** Hands each connection state of the home page's device to [handleConnectionState]. */
internal class BleConnectionStateCollector(private val fragment: HomeFragment) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        fragment.handleConnectionState(value)
    }
}
