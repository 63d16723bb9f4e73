/*
 * Link used by the coordinator: connect returns the epoch the coordinator stores.
 */
package com.bravavio.aiows.android.box.device

internal interface DeviceSessionTransport {
    fun connect(ref: DeviceRef): Long
    fun teardown()
    fun currentSessionEpoch(): Long
}
