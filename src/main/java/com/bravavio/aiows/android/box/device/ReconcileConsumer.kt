/*
 * Handles the device list for one reconciliation run. It drops the result if the run is no longer
 * accepted, and restarts processing if the login generation has changed. On a successful response
 * with data, it filters the devices, records the server bindings that local state allows, and
 * syncs the legacy quarantine. It then applies cloud auto-import preferences, hands the verified
 * list to BleDeviceManager and flushes the recording devices. Every path after the first check
 * ends in exactly one finish call, with retry set when the request failed or returned no data.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse
import io.reactivex.rxjava3.functions.Consumer

/**
 * 处理 GET /v3/devices 返回的设备快照：过滤、登记服务端绑定、同步遗留隔离与自动导入偏好，
 * 最后结束本轮对账。
 */
internal class ReconcileConsumer(
    private val processor: DeviceBindingProcessor,
    private val userId: String,
    private val runGeneration: Int,
    private val loginGeneration: Int,
    private val trigger: String,
    private val accountSnapshot: AccountEpochGate.Snapshot,
    private val importPreferenceRevision: Map<String, Long>
) : Consumer<DevicesListResponse> {

    override fun accept(response: DevicesListResponse) {
        // A stale run returns here without calling finish or touching the store.
        if (!processor.acceptRunResult(userId, runGeneration)) return
        if (loginGeneration != processor.resumePointerStore.loginGeneration(userId)) {
            // 旧登录发出的快照不能覆盖当前登录的恢复指针。
            Log.i(
                "DeviceBindingProcessor",
                "丢弃登录前发出的设备快照，重新读取当前登录的恢复指针"
            )
            // This run is finished without retry before a new pass starts, so two runs are never
            // open under the same trigger.
            processor.finish(trigger, retry = false, runGeneration)
            processor.process("login_recovery_snapshot")
            return
        }
        // data can be null even when success is true; that case is handled separately below.
        val devices = response.data
        if (response.success && devices != null) {
            val verifiedDevices = devices.device_list.filter { device ->
                val key = processor.stateKey(userId, device.device_mac)
                // A device with cleanup pending is kept only if the stored deviceId equals the
                // server's. For example, stored 7 against server 9 is dropped, and so is a device
                // with no stored state.
                if (!processor.deviceCleanupPending.contains(key)) true
                else processor.store.get(userId, device.device_mac)?.deviceId == device.device_id
            }
            verifiedDevices.forEach { device ->
                val state = processor.store.get(userId, device.device_mac)
                // A server binding is recorded when there is no local state, when the phase is
                // BOUND, or when the key was rejected and the state accepts this server device_id.
                val canConfirm = state == null ||
                    state.phase == DeviceBindingPhase.BOUND ||
                    (state.isKeyRejected && !state.rejectsServerSnapshot(device.device_id))
                if (canConfirm) processor.recordServerBinding(device)
            }
            // 快照中出现的遗留隔离设备需要用户确认解绑；已不在快照中的隔离项被移除。
            val legacyCandidates = verifiedDevices.map {
                // MACs are normalized so that they compare equal with the quarantine entries.
                DeviceBindingState.normalizeMac(it.device_mac)
            }.toSet()

            // The user is notified while the matching quarantine entries still exist.
            if (processor.store.legacyPendingQuarantine().intersect(legacyCandidates).isNotEmpty()) {
                BleDeviceManager.peekInstance()?.notifyLegacyUnbindNeedsConfirmation()
            }
            // Only quarantine entries absent from the verified snapshot are removed; the ones that
            // matched stay until the user confirms.
            val missingLegacyEvidence = processor.store.legacyPendingQuarantine()
                .filterNot { it in legacyCandidates }
            missingLegacyEvidence.forEach(processor.store::removeLegacyQuarantine)

            // The refs returned here are announced only after reconcileServerDevices has run.
            val restoredRefs = DeviceAutoImportStore.applyCloud(
                verifiedDevices,
                epoch = accountSnapshot.generation,
                requestRevisions = importPreferenceRevision
            )
            // The filtered list goes to the manager, but resume_device_id comes from the raw
            // response.
            BleDeviceManager.peekInstance()?.reconcileServerDevices(
                devices = verifiedDevices,
                expectedAccountGeneration = accountSnapshot.generation,
                authoritativeResumeDeviceId = devices.resume_device_id,
                expectedLoginGeneration = loginGeneration
            )
            restoredRefs.forEach { ref ->
                BleDeviceManager.peekInstance()?.onAutomaticImportPreferenceRestored(
                    ref,
                    accountSnapshot.generation
                )
            }
            verifiedDevices.forEach { device ->
                val type = DeviceType.fromApiValue(device.device_type)
                // Only recording device types have their automatic import preference flushed.
                if (type.isRecordingDevice) {
                    DeviceAutomaticImportCloudSync.flush(
                        DeviceRef(device.device_mac, type),
                        accountSnapshot.generation
                    )
                }
            }
        } else if (response.success) {
            // A success with no data is reported as a failed refresh and retried, not treated as
            // zero devices.
            Log.w("DeviceBindingProcessor", "GET /v3/devices success 但 data 缺失,拒绝把异常响应当空列表")
            BleDeviceManager.peekInstance()?.onServerDevicesRefreshFailed(accountSnapshot.generation)
        } else {
            // 请求失败同样报告刷新失败，不当作空列表处理。
            BleDeviceManager.peekInstance()?.onServerDevicesRefreshFailed(accountSnapshot.generation)
        }
        // retry is false only when success is true and data is present.
        processor.finish(
            trigger,
            retry = !response.success || devices == null,
            runGeneration
        )
    }
}
