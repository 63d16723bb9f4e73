/*
 * Turns the server's device list into UI card models and reconciles it with local binding records.
 * project maps each DeviceItem to a BoundDeviceSummary. confirmedServerDevices drops server items
 * that local records still treat as mid-bind. withPendingUnbinds marks cards, or appends
 * placeholder cards, for account unbinds that are still pending. The functions share no state, and
 * withPendingUnbinds works on project's output, matching rows by fullMac, rawDeviceType and
 * deviceId.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.network.bean.DeviceItem

/** 纯函数：服务端 devices 投影为 UI 绑定模型，并按本地绑定状态过滤或补充占位。 */
object BoundDeviceProjection {

    /**
     * Produces one summary per item, in input order; the caller's predicate decides connectability
     * per type, but only for rows that got a DeviceRef.
     */
    fun project(
        devices: List<DeviceItem>,
        profileConnectionEnabled: (DeviceType) -> Boolean
    ): List<BoundDeviceSummary> =
        devices.map { item ->
            val type = DeviceType.fromApiValue(item.device_type)
            val mac = DeviceBindingState.normalizeMac(item.device_mac)
            // A row without a usable type or MAC gets no ref, so it stays listed but is never
            // connectable; for example, an item whose type maps to UNKNOWN yields ref = null and
            // connectable = false.
            val ref = if (type == DeviceType.UNKNOWN || mac.isBlank()) {
                null
            } else {
                DeviceRef(mac, type)
            }
            // The model is resolved against the type because the product name resource is chosen
            // per model.
            val model = DeviceModel.forDevice(item.model, type)
            BoundDeviceSummary(
                ref = ref,
                rawDeviceType = item.device_type,
                deviceId = item.device_id,
                serverName = item.device_name,
                displayNameRes = DeviceUiProfileRegistry.profileFor(type).productNameRes(model),
                fullMac = mac,
                connectable = ref != null && profileConnectionEnabled(type),
                model = model
            )
        }

    /**
     * 从服务端列表中剔除：当前用户与环境下，本地仍处于
     * [DeviceBindingPhase.BIND_PENDING_DEVICE] 或 [DeviceBindingPhase.BIND_PENDING_SERVER] 的同一设备。
     */
    fun confirmedServerDevices(
        devices: List<DeviceItem>,
        bindings: List<DeviceBindingState>,
        userId: String,
        environment: String
    ): List<DeviceItem> {
        // An item is kept only if no local record matches it on user, environment, type,
        // normalized MAC and a pending-bind phase; a record with a null deviceId matches any
        // server id, so it hides the item whatever its device_id.
        return devices.filter { item ->
            bindings.none { binding ->
                val bindingType = binding.deviceType.apiValue
                binding.userId == userId &&
                    binding.serverEnvironment == environment &&
                    bindingType == item.device_type &&
                    DeviceBindingState.normalizeMac(binding.deviceMac) == DeviceBindingState.normalizeMac(item.device_mac) &&
                    (binding.deviceId == null || binding.deviceId == item.device_id) &&
                    binding.phase in setOf(DeviceBindingPhase.BIND_PENDING_DEVICE, DeviceBindingPhase.BIND_PENDING_SERVER)
            }
        }
    }

    fun withPendingUnbinds(
        devices: List<BoundDeviceSummary>,
        bindings: List<DeviceBindingState>,
        canRetry: (DeviceBindingState) -> Boolean = { false },
        retrying: DeviceBindingState? = null
    ): List<BoundDeviceSummary> {
        // Only records in UNBIND_PENDING_SERVER, or BLOCKED while aiming for UNBOUND, take part.
        val pendingUnbinds = bindings.filter { it.accountUnbindPending }
        // Each row takes the first matching pending record; rows with none pass through unchanged,
        // and matched rows lose connectability and carry that record's blocked, retry and
        // timestamp state.
        val projected = devices.map { device ->
            val pending = pendingUnbinds.firstOrNull { binding ->
                binding.matchesAccountUnbind(device.fullMac, device.rawDeviceType, device.deviceId)
            } ?: return@map device
            device.copy(
                connectable = false,
                accountUnbindPending = true,
                accountUnbindBlocked = pending.phase == DeviceBindingPhase.BLOCKED,
                accountUnbindRetryAllowed = canRetry(pending),
                accountUnbindRetrying = retrying == pending,
                accountUnbindUpdatedAt = pending.updatedAt
            )
        }.toMutableList()

        // 无服务端 DeviceItem 对应的待解绑本地行，补成占位卡片。
        pendingUnbinds.forEach { binding ->
            if (projected.any { binding.matchesAccountUnbind(it.fullMac, it.rawDeviceType, it.deviceId) }) return@forEach
            val type = binding.deviceType
            projected += BoundDeviceSummary(
                ref = DeviceRef(DeviceBindingState.normalizeMac(binding.deviceMac), type),
                rawDeviceType = requireNotNull(binding.deviceType.apiValue),
                deviceId = binding.deviceId,
                serverName = binding.deviceName,
                displayNameRes = DeviceUiProfileRegistry.profileFor(binding.deviceType).productNameRes,
                fullMac = DeviceBindingState.normalizeMac(binding.deviceMac),
                model = DeviceModel.forDevice(null, binding.deviceType),
                connectable = false,
                accountUnbindPending = true,
                accountUnbindBlocked = binding.phase == DeviceBindingPhase.BLOCKED,
                accountUnbindRetryAllowed = canRetry(binding),
                accountUnbindRetrying = retrying == binding,
                accountUnbindUpdatedAt = binding.updatedAt
            )
        }
        // Server rows keep their input order, and placeholders follow in record order.
        return projected
    }
}
