/*
 * Runs one round of delivering the cellular upload config. setUploadEnabled or redeliverPackage
 * checks reachability and pairing, then obtains a settings result from the cloud repository and
 * passes it to deliver. deliver writes the package through the transport, confirms it by readback
 * or by confirmIssued, and acks on the device's behalf. Every success path ends in succeeded,
 * which stores the upload flag and sets the device route; the per-MAC applied-mode record it
 * writes is what reconcileTransferMode compares against later. bindingIsCurrent is checked before
 * cloud calls and again after write, confirm or rejection, so a changed binding ends as
 * Failed("cellular_package_binding").
 */
package com.bravavio.aiows.android.box.device.cellular

import com.bravavio.aiows.android.common.network.ApiCallResult

/**
 * 蜂窝上传配置一轮完成的交付与回执：下发配置到设备、读回确认落地、把结果代设备回执到云。
 */
internal class CellularConfigDelivery(
    private val repository: CellularUploadRepository = CellularUploadRepository(),
    private val transport: CellularConfigTransport = UndefinedCellularConfigTransport,
    private val localState: CellularUploadLocalStore = CellularUploadLocalState,
    /**
     * 非 null 时：写入前核对绑定与配置包一致，写入成功后调用它确认签发（代替读回），
     * 设备拒收时也不做版本冲突重签。
     */
    private val confirmIssued: (suspend (version: Int, apiBaseUrl: String?) -> Unit)? = null,
    /** 返回 false 表示绑定已变化，交付以 cellular_package_binding 失败结束。 */
    private val bindingIsCurrent: () -> Boolean = { true },
) {

    // Result of a public delivery call; Failed carries either the repository's failure code or one
    // of the companion constants, and Unauthorized passes the repository's Unauthorized through.
    sealed class Outcome {
        /** 云端开关状态 + 设备是否确认落地。 */
        data class Succeeded(val state: CellularUploadState, val deviceConfirmed: Boolean) : Outcome()

        /** 设备拒收配置包；state 为回执后的状态。 */
        data class DeviceRejected(val state: CellularUploadState, val errorCode: String) : Outcome()

        object Unauthorized : Outcome()
        data class Failed(val code: String?) : Outcome()
    }

    /**
     * 更新云端开关并把签发的配置下发到设备，最后代设备回执到云。
     *
     * requireDeviceDelivery：开启时传 true，设备当前不可达就直接返回 Failed(ERROR_DEVICE_UNREACHABLE)，不发云端请求。
     * onCloudEnabled：开启成功并拿到本设备的版本号后、下发到设备前回调。
     */
    suspend fun setUploadEnabled(
        deviceId: Int,
        deviceMac: String,
        enabled: Boolean,
        requireDeviceDelivery: Boolean = false,
        onCloudEnabled: suspend (Int) -> Unit = {},
    ): Outcome {
        // Reachability is computed before any check and also passed to updateEnabled. When
        // disabling, an unreachable device does not stop the cloud update.
        val deviceAlive = transport.canDeliver(deviceMac)
        if (enabled && requireDeviceDelivery && !deviceAlive) {
            return Outcome.Failed(ERROR_DEVICE_UNREACHABLE)
        }
        // 开启且设备可达时，先确保配对就绪再去云端签发
        if (enabled && deviceAlive && !transport.prepareDelivery(deviceMac)) {
            return Outcome.Failed(ERROR_PAIRING_INCOMPLETE)
        }
        // Checked before any cloud request, so a stale binding leaves the cloud switch untouched.
        if (!bindingIsCurrent()) return Outcome.Failed("cellular_package_binding")
        val state = when (val r = repository.updateEnabled(deviceId, enabled, deviceAlive)) {
            is ApiCallResult.Success -> r.data
            is ApiCallResult.Failure -> return Outcome.Failed(r.code)
            ApiCallResult.Unauthorized -> return Outcome.Unauthorized
        }
        // 开启成功且云端返回了本设备的版本号时通知调用方
        if (enabled && state.state.uploadEnabled && state.deviceId == deviceId && state.version != null) {
            onCloudEnabled(state.version)
        }
        // reissued = false leaves room for exactly one version-conflict reissue inside deliver.
        return deliver(deviceId, deviceMac, state, reissued = false)
    }

    /**
     * 按当前开关状态重新签发配置包并下发到设备。
     */
    suspend fun redeliverPackage(deviceId: Int, deviceMac: String, enabled: Boolean): Outcome {
        // Unlike setUploadEnabled, redelivery requires a reachable device regardless of the
        // enabled flag.
        if (!transport.canDeliver(deviceMac)) return Outcome.Failed(ERROR_DEVICE_UNREACHABLE)
        if (!transport.prepareDelivery(deviceMac)) {
            return Outcome.Failed(ERROR_PAIRING_INCOMPLETE)
        }
        if (!bindingIsCurrent()) return Outcome.Failed("cellular_package_binding")
        val state = when (val r = repository.issuePackageForState(deviceId, enabled)) {
            is ApiCallResult.Success -> r.data
            is ApiCallResult.Failure -> return Outcome.Failed(r.code)
            ApiCallResult.Unauthorized -> return Outcome.Unauthorized
        }
        return deliver(deviceId, deviceMac, state, reissued = false)
    }

    /**
     * 按开关状态设置设备默认路由并记下已生效的模式；设置失败则清空记录。
     */
    private suspend fun applyTransferMode(deviceMac: String, state: CellularUploadState) {
        val desiredMode = desiredMode(state)
        // The applied mode is recorded only after the device accepts it. Clearing it on failure
        // makes reconcileTransferMode see a mismatch and retry later.
        if (transport.setTransferMode(deviceMac, desiredMode)) {
            localState.setAppliedTransferMode(deviceMac, desiredMode.wire)
        } else {
            localState.setAppliedTransferMode(deviceMac, null)
            cellularLog("设备默认路由未设置成功，开关本身不受影响: mode=" + desiredMode.wire)
        }
    }

    private fun desiredMode(state: CellularUploadState): CellularBleProtocol.TransferMode {
        // uploadEnabled true maps to AUTO and false maps to BLE.
        val desiredMode = if (state.uploadEnabled) CellularBleProtocol.TransferMode.AUTO
        else CellularBleProtocol.TransferMode.BLE
        return desiredMode
    }

    /**
     * 仅在 ON/OFF 状态下，已记录的路由与期望不一致且设备可达时补设一次。
     */
    suspend fun reconcileTransferMode(deviceMac: String, state: CellularUploadState) {
        // Any other sync state returns without contacting the device.
        if (state.syncState != CellularSyncState.ON && state.syncState != CellularSyncState.OFF) return
        val desiredMode = desiredMode(state)
        // A recorded mode equal to the desired one means no device call.
        if (localState.appliedTransferMode(deviceMac) == desiredMode.wire) return
        if (!transport.canDeliver(deviceMac)) return
        cellularLog("路由与权威状态不一致，补设一次: mode=" + desiredMode.wire)
        applyTransferMode(deviceMac, state)
    }

    private suspend fun deliver(
        deviceId: Int,
        deviceMac: String,
        settings: CellularSettingsResult,
        reissued: Boolean,
    ): Outcome {
        // 有 confirmIssued 时，写入前核对绑定、设备、版本与开关一致，否则不下发
        if (confirmIssued != null) {
            // All conditions must hold. For example, settings.version 5 with configVersion 5, both
            // upload flags true and a matching deviceId passes, while configVersion 4 fails.
            val pkg = settings.configPackage
            val current = bindingIsCurrent() && settings.deviceId == deviceId && pkg != null
                && settings.version == pkg.configVersion
                && settings.state.uploadEnabled && pkg.uploadEnabled
            if (!current) return Outcome.Failed("cellular_package_binding")
        }
        val pkg = settings.configPackage
        // Nothing to write, so the cloud state decides. An ON sync state counts as confirmed,
        // which lets succeeded set the route to AUTO.
        if (pkg == null) {
            // 无配置包可写：按云端当前状态收敛，ON 视为已确认
            return succeeded(deviceMac, settings.state, deviceConfirmed = settings.state.syncState == CellularSyncState.ON)
        }
        return when (val write = transport.writePackage(deviceMac, pkg)) {
            is CellularConfigWriteResult.Applied -> {
                // With confirmIssued present, the package's own version and flag stand in for a
                // readback, and the binding is rechecked after the suspend call.
                val applied = if (confirmIssued != null) {
                    confirmIssued(pkg.configVersion, pkg.apiBaseUrl)
                    if (!bindingIsCurrent()) return Outcome.Failed("cellular_package_binding")
                    CellularConfigReadResult.Applied(pkg.configVersion, pkg.uploadEnabled)
                } else {
                    readBack(deviceMac, pkg)
                }
                // The ack reports what readback returned, which may differ from the package if the
                // device reported another version.
                val acked = repository.ack(deviceId, applied.configVersion, applied.uploadEnabled, applied = true)
                succeeded(deviceMac, stateAfterAck(deviceId, acked, settings.state), deviceConfirmed = true)
            }

            is CellularConfigWriteResult.Rejected -> {
                if (!bindingIsCurrent()) return Outcome.Failed("cellular_package_binding")
                // The reissue path is taken only without confirmIssued, only on the first attempt,
                // and only for error codes that CellularCpwErrors.needsReissue accepts.
                if (confirmIssued == null && !reissued && CellularCpwErrors.needsReissue(write.errorCode)) {
                    // 读回证明设备已应用本版配置（上次回执丢失）时，只补一条代设备回执
                    val applied = transport.readAppliedConfig(deviceMac)
                    // Both version and flag must match the package; otherwise the code falls
                    // through to a reissue.
                    if (applied is CellularConfigReadResult.Applied && applied.configVersion == pkg.configVersion
                        && applied.uploadEnabled == pkg.uploadEnabled
                    ) {
                        cellularLog("读回发现设备已应用本版配置（上一次回执丢失），补一条 ack 而不是重签")
                        val acked = repository.ack(deviceId, applied.configVersion, applied.uploadEnabled, applied = true)
                        return succeeded(deviceMac, stateAfterAck(deviceId, acked, settings.state), deviceConfirmed = true)
                    }
                    // 读回不一致：重新签发一版再写一次（只重签一次）
                    cellularLog("设备报版本冲突且读回不一致，重新签发一版后再写: code=" + write.errorCode)
                    // The reissued package keeps the rejected package's upload flag. The recursive
                    // call passes reissued = true, so a second rejection goes straight to the
                    // rejected ack.
                    return when (val refreshed = repository.issuePackageForState(deviceId, pkg.uploadEnabled)) {
                        is ApiCallResult.Success ->
                            deliver(deviceId, deviceMac, refreshed.data, reissued = true)

                        is ApiCallResult.Failure -> Outcome.Failed(refreshed.code)
                        ApiCallResult.Unauthorized -> Outcome.Unauthorized
                    }
                }
                // A rejection is acked with applied = false and the device's error code.
                val acked = repository.ack(deviceId, pkg.configVersion, pkg.uploadEnabled, applied = false, errorCode = write.errorCode)
                val state = stateAfterAck(deviceId, acked, settings.state)
                // 回执后开关为关时才把路由切回 BLE
                localState.setUploadEnabled(deviceMac, state.uploadEnabled)
                if (!state.uploadEnabled) applyTransferMode(deviceMac, state)
                Outcome.DeviceRejected(state, write.errorCode)
            }

            is CellularConfigWriteResult.Unavailable -> {
                // 设备暂时写不进：不代设备回执，按未确认落地处理
                cellularLog("配置包未能下发到设备，保持等待设备同步: reason=" + write.reason)
                // No ack is sent. deviceConfirmed = false stops succeeded from switching an
                // enabled device to AUTO.
                succeeded(deviceMac, settings.state, deviceConfirmed = false)
            }
        }
    }

    /**
     * 读回设备已应用的配置；读不到时按刚写入的版本处理。
     */
    private suspend fun readBack(deviceMac: String, pkg: CellularConfigPackage): CellularConfigReadResult.Applied =
        when (val read = transport.readAppliedConfig(deviceMac)) {
            is CellularConfigReadResult.Applied -> read
            is CellularConfigReadResult.Unavailable -> {
                // When readback fails, the ack uses the version just written.
                cellularLog("读回设备已应用配置失败，按刚写入的版本回执: reason=" + read.reason)
                CellularConfigReadResult.Applied(pkg.configVersion, pkg.uploadEnabled)
            }
        }

    private suspend fun succeeded(deviceMac: String, state: CellularUploadState, deviceConfirmed: Boolean): Outcome.Succeeded {
        localState.setUploadEnabled(deviceMac, state.uploadEnabled)
        // 未确认落地且开关为开时，暂不把设备路由切到 AUTO
        if (!deviceConfirmed && state.uploadEnabled) {
            cellularLog("配置未确认落地，暂不把设备路由拨到 AUTO：等设备自己拉到配置后由下一次开关/重试下发补上")
        } else {
            applyTransferMode(deviceMac, state)
        }
        return Outcome.Succeeded(state, deviceConfirmed)
    }

    /**
     * 回执成功取云端返回的状态；失败时沿用 fallback，版本超前时先重新拉取一次状态。
     */
    private suspend fun stateAfterAck(deviceId: Int, ack: ApiCallResult<CellularUploadState>, fallback: CellularUploadState): CellularUploadState {
        val state = when (ack) {
            is ApiCallResult.Success -> ack.data
            is ApiCallResult.Failure -> {
                cellularLog("代设备回执失败，沿用开关返回的状态: code=" + ack.code)
                // For this code, a fresh state is fetched and returned if the fetch succeeds;
                // otherwise fallback is used.
                if (ack.code == "DEVICE_CONFIG_VERSION_AHEAD") {
                    repository.fetchState(deviceId).dataOrNull()?.let { return it }
                }
                fallback
            }

            ApiCallResult.Unauthorized -> fallback
        }
        return state
    }

    // Collapses Failure and Unauthorized to null.
    private fun <T : Any> ApiCallResult<T>.dataOrNull(): T? = when (this) {
        is ApiCallResult.Success -> data
        else -> null
    }

    companion object {
        /**
         * These codes are returned in Outcome.Failed.
         */
        const val ERROR_DEVICE_UNREACHABLE = "device/unreachable"
        const val ERROR_PAIRING_INCOMPLETE = "ble_pairing_incomplete"
    }
}
