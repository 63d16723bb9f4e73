/*
 * Watches connection states and starts recovery of an interrupted import only on a not-connected
 * to connected edge. It also wakes the deletion coordinator on every emitted state.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.bravavio.aiows.android.box.device.ConnectionState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * 连接状态 Collector：
 * - 每次状态变化立即唤醒删除协调器。
 * - 仅在重连成功边沿触发持久导入任务的核对。
 */
internal class ReconnectTriggerCollector(
    private val wasConnected: Ref.BooleanRef,
    private val coordinator: FileSyncCoordinator,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        val isNowConnected = value == ConnectionState.CONNECTED
        if (isNowConnected && !wasConnected.element) {
            Log.i("FileSyncCoordinator", "BLE 重连,若有持久任务则发起核对")
            coordinator.recoverInterruptedImportOnForeground(true)
        }
        coordinator.deletionCoordinator.wakeUp()
        // Updated last so the edge test above compares against the previous state, kept in a Ref
        // shared with the creator.
        wasConnected.element = isNowConnected
    }
}
