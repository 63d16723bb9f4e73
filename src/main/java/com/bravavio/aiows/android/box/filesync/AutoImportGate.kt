/*
 * Tracks per-device blocks on automatic import for the lifetime of this object: the user either
 * stopped a device or deferred it after recording. Every method that touches the two sets is
 * synchronized on the instance. A stop has no release method, while a deferral is lifted by
 * releaseDeferredAfterRecording.
 */
package com.bravavio.aiows.android.box.filesync

internal class AutoImportGate {
    private val deferredDevices = linkedSetOf<DeviceImportPresentationScope>()
    private val stoppedDevices = linkedSetOf<DeviceImportPresentationScope>()

    @Synchronized
    fun deferAfterRecording(scope: DeviceImportPresentationScope) {
        deferredDevices += scope
    }

    @Synchronized
    fun stopForProcess(scope: DeviceImportPresentationScope): Boolean =
        stoppedDevices.add(scope)

    @Synchronized
    fun blockReason(scope: DeviceImportPresentationScope): BlockReason? =
        when {
            // A stop takes precedence, so a device in both sets reports USER_STOPPED_FOR_PROCESS.
            scope in stoppedDevices -> BlockReason.USER_STOPPED_FOR_PROCESS
            scope in deferredDevices -> BlockReason.DEFERRED_AFTER_RECORDING
            else -> null
        }

    /**
     * Not synchronized itself, but it only calls the synchronized blockReason.
     */
    fun blocksAutoStart(scope: DeviceImportPresentationScope): Boolean = blockReason(scope) != null

    @Synchronized
    fun releaseDeferredAfterRecording(scope: DeviceImportPresentationScope): Boolean =
        deferredDevices.remove(scope)

    internal enum class BlockReason(val label: String) {
        USER_STOPPED_FOR_PROCESS("用户已停止此设备导入，本进程内不再自动同步此设备"),
        DEFERRED_AFTER_RECORDING("用户选择稍后导入此设备"),
    }

    internal enum class ReleaseTrigger(val label: String) {
        MANUAL_IMPORT("用户手动导入"),
    }
}
