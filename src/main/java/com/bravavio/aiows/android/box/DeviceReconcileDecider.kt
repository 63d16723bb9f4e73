/*
 * Picks one reconcile action per pass from the local device flags, and finds where the local MAC
 * sits in the server's device list.
 */
package com.bravavio.aiows.android.box

internal object DeviceReconcileDecider {

    enum class Action { NONE, CLEAR, UNBIND_CONNECTED, DEFER, REBIND }

    /**
     * 根据本机设备状态决定每轮补偿动作。
     *
     * 仅当设备未连接、且既不忙也无需 BLE 解绑确认时才允许本地清理。
     */
    fun decide(
        hasLocalDevice: Boolean,
        connected: Boolean,
        locallyBound: Boolean,
        deviceBusy: Boolean,
        bleUnbindConfirmationRequired: Boolean = false
    ): Action = when {
        // Branch order sets priority: with no local device nothing happens, and connection is
        // checked before binding or busy state.
        !hasLocalDevice -> Action.NONE

        !connected ->
            if (deviceBusy || bleUnbindConfirmationRequired) Action.DEFER else Action.CLEAR

        !locallyBound ->
            // 已连接但本地未绑定：回绑。
            Action.REBIND

        deviceBusy ->
            // 已绑定且连接中但设备忙：延期。
            Action.DEFER

        else -> Action.UNBIND_CONNECTED
    }

    /**
     * 将本机 MAC 与本次服务器列表做大小写无关匹配，返回匹配下标。
     */
    fun findMatchingServerDeviceIndex(localMac: String?, serverMacs: List<String>): Int? {
        // A null or blank MAC returns null at once. Otherwise " ab:cd " matches the server entry
        // "AB:CD" and returns its index, and no match gives null rather than -1.
        val mac = localMac?.trim()?.ifEmpty { null } ?: return null
        return serverMacs.indexOfFirst { it.trim().equals(mac, ignoreCase = true) }.takeIf { it >= 0 }
    }
}
