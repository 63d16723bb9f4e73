/*
 * Handles the device list fetched before an unbind. It clears the pending preflight session and
 * confirms that user, account epoch, transport session and binding state are unchanged. It then
 * checks admission against the cloud list and starts the authorized unbind with the matched cloud
 * row.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.network.bean.DeviceItem
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse

import io.reactivex.rxjava3.functions.Consumer

internal class DeviceUnbindResponseConsumer(
    private val manager: BleDeviceManager,
    private val session: DeviceSession,
    private val userId: String,
    private val binding: DeviceBindingState,
    private val mode: DeviceUnbindMode,
    private val trigger: BleDeviceManager.DeviceUnbindTrigger
) : Consumer<DevicesListResponse> {

    override fun accept(response: DevicesListResponse) {
        // Only the response for the current preflight session is handled; clearing it makes a
        // repeated response return here.
        if (manager.unbindPreflightSession != session) return
        manager.unbindPreflightSession = null
        if (manager.currentUserId() != userId ||
            !manager.isCurrentAccountEpoch(session.accountEpoch) ||
            manager.currentTransportSession() != session ||
            manager.bindingProcessor.currentState(binding.deviceMac) != binding
        ) {
            // Failure is reported only while user and account epoch still match, so a switched
            // account gets no message.
            if (
                manager.currentUserId() == userId &&
                manager.isCurrentAccountEpoch(session.accountEpoch)
            ) {
                manager.notifyUnbindFailure("设备连接已变化，请重试", session, binding.deviceId)
            }
            return
        }
        // When DeviceUnbindAdmission.matches rejects the response, it is reported as network
        // unavailable instead of unbinding.
        if (!DeviceUnbindAdmission.matches(binding, response.success, response.data?.device_list)) {
            manager.notifyUnbindNetworkUnavailable()
            return
        }
        // 云端列表中与已绑定设备的 ID、类型和 MAC 都一致的唯一一行；不唯一时为 null
        val cloudDevice: DeviceItem? = response.data?.device_list?.singleOrNull { row ->
            row.device_id == binding.deviceId &&
                binding.deviceType.apiValue?.let { row.device_type == it } == true &&
                DeviceBindingState.normalizeMac(row.device_mac) == binding.deviceMac
        }
        manager.startAuthorizedDeviceUnbind(mode, trigger, cloudDevice)
    }
}
