package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef

/**
 * Device list import task cleanup rules: which devices a committed selection abandons,
 * how tasks are matched to devices, and which tasks may be cleared.
 */
object DeviceImportCleanupPolicy {

    /**
     * Returns every other device with tasks once the selection is committed, deduplicated by type
     * and normalized MAC.
     */
    fun abandonedDevices(
        tasks: List<ImportTask>,
        selected: DeviceRef,
        selectionCommitted: Boolean,
    ): List<DeviceRef> {
        if (!selectionCommitted) return emptyList()
        // Exclusion compares only the normalized MAC, so a task of another type that shares the
        // selected MAC is not abandoned.
        return tasks
            .filterNot { task -> DeviceRef(task.deviceMac, task.deviceType).normalizedMac == selected.normalizedMac }
            .map { task -> DeviceRef(task.deviceMac, task.deviceType) }
            .distinctBy { device -> device.type to device.normalizedMac }
    }

    fun matches(task: ImportTask, device: DeviceRef): Boolean {
        return task.deviceType == device.type &&
            DeviceRef(task.deviceMac, task.deviceType).normalizedMac == device.normalizedMac
    }

    /**
     * Any phase other than RUNNING or RECONCILING can be cleared.
     */
    fun canClear(task: ImportTask): Boolean {
        // Reconciling 也是同一 MAC 的独占 worker 工作窗口，不能被普通队列清理或同 MAC 新选择绕过。
        // Reconciling is also the exclusive worker window for the same MAC, so neither normal queue
        // clearing nor a new selection of the same MAC may bypass it.
        return task.phase != ImportTaskPhase.RUNNING && task.phase != ImportTaskPhase.RECONCILING
    }

    /**
     * Both type and normalized MAC must match; the same MAC under a different type is another
     * device.
     */
    fun isSameDevice(first: DeviceRef, second: DeviceRef): Boolean {
        return first.type == second.type && first.normalizedMac == second.normalizedMac
    }
}
