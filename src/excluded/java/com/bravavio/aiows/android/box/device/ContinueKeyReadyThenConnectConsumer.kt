/*
 * Handles the server's bound-device list during a pairing attempt and decides how to obtain a
 * device key before connecting. It drops stale replies, then pauses if the local binding state
 * changed since this consumer was built. A matching server record with a well-formed key is
 * persisted through the processor and reused. Otherwise the local phase selects one of these:
 * rebuild a scanned binding, restart a server-first or unsubmitted bind, generate a key, pause or
 * abort.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse
import io.reactivex.rxjava3.functions.Consumer

internal class ContinueKeyReadyThenConnectConsumer(
    private val activity: DeviceConnectActivity,
    private val attemptGeneration: Long,
    private val account: AccountEpochGate.Snapshot,
    private val accountGate: AccountEpochGate,
    private val processor: DeviceBindingProcessor,
    private val localState: DeviceBindingState?,
    private val localKey: String?
) : Consumer<DevicesListResponse> {
        override fun accept(resp: DevicesListResponse) {
            // Replies from an older attempt are ignored with no callback or log.
            if (activity.isFinishing || activity.isDestroyed || attemptGeneration != activity.pairingAttemptGeneration) return
            // A closed account or any snapshot change discards the list, so one account's bindings
            // are never applied under another.
            if (account.state != AccountEpochGate.State.OPEN ||
                accountGate.snapshot() != account
            ) {
                Log.w("DeviceConnectActivity", "账号已变更，丢弃旧绑定列表")
                return
            }
            // True only for the two pending bind phases; a null localState gives a null phase and
            // so false.
            val locallyPending = localState?.phase in setOf(
                DeviceBindingPhase.BIND_PENDING_DEVICE,
                DeviceBindingPhase.BIND_PENDING_SERVER
            )
            if (resp.success && resp.data != null) {
                val address = activity.targetDevice.address
                // The state is compared by equality with the one captured at construction, so any
                // concurrent change pauses instead of acting on stale state.
                if (processor.currentState(address) != localState) {
                    activity.pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                    return
                }
                val serverList = resp.data?.device_list
                // A missing list counts as unconfirmed, not empty, so it pauses rather than
                // reaching local key generation.
                if (serverList == null) {
                    activity.pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                    return
                }
                // With no match serverRecord stays null, which several later branches rely on.
                val serverRecord = serverList.find {
                    DeviceBindingState.normalizeMac(it.device_mac) ==
                        DeviceBindingState.normalizeMac(address)
                }
                val km = KeyManager.getInstance(activity)
                val serverId = activity.recoveryServerId()
                // A record that fails matchesPinnedDevice for the recovery server id and target
                // type stops pairing before any key is used.
                if (!ProExistingBindingRecovery.matchesPinnedDevice(
                        serverRecord,
                        serverId,
                        activity.targetDeviceType
                    )
                ) {
                    val message = activity.getString(
                        R.string.device_switch_target_unavailable
                    )
                    activity.pausePairingForPending(message)
                    return
                }
                // A server record with a well-formed key takes precedence over every local phase.
                if (serverRecord != null &&
                    km.isValidKeyFormat(serverRecord.device_key)
                ) {
                    Log.d("DeviceConnectActivity", "设备已在后端绑定,复用密钥直接连接")
                    // requireNotNull cannot fail here, because locallyPending is false for a null
                    // state.
                    val recorded = if (locallyPending) {
                        processor.restorePendingBindKey(serverRecord, requireNotNull(localState))
                    } else {
                        processor.recordServerBinding(serverRecord)
                    }
                    // The key is saved and the connection started only after the binding is
                    // persisted, so a failed write aborts with no key stored.
                    if (!recorded) {
                        Log.e("DeviceConnectActivity", "服务端绑定 device_id 落盘失败,中止连接")
                        activity.abortPairing()
                        return
                    }
                    km.saveDeviceKey(activity.targetDevice.address, serverRecord.device_key)
                    activity.startConnection()
                } else if (localState?.phase == DeviceBindingPhase.BOUND) {
                    val owner = account.ownerFingerprint
                    val device = DeviceRef(
                        activity.targetDevice.address,
                        activity.targetDeviceType
                    )
                    // Rebuild requires all of these: no server record, no direct resume, no
                    // recovery server id and a known owner. It also needs equal scan, account and
                    // pairing epochs, plus policy confirmation that the binding is missing. An
                    // absent scan_account_epoch extra compares -1 with the generation.
                    if (serverRecord == null && !activity.directBindingResume && serverId == null &&
                        owner != null &&
                        activity.intent.getLongExtra(
                            "scan_account_epoch", -1L
                        ) == account.generation &&
                        account.generation == activity.pairingEpoch &&
                        DeviceBindingRecoveryPolicy.confirmsMissingBound(
                            localState,
                            device,
                            "https://api-global.example",
                            resp
                        )
                    ) {
                        // 扫码入口：仅在服务端确认该 MAC 缺失绑定时重建绑定
                        val token = AccountEpochToken(account.generation, owner)
                        if (localKey != null && km.isValidKeyFormat(localKey)) {
                            if (!processor.restartMissingScannedBinding(
                                    localState,
                                    device,
                                    token,
                                    resp,
                                    localKey
                                )
                            ) {
                                activity.pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                                return
                            }
                            activity.startConnection()
                            return
                        }
                        // Only MR20 fetches a new key, without box transport; the rebuild runs
                        // only if the key was issued, and a request failure aborts.
                        if (device.type == DeviceType.MR20) {
                            activity.getDeviceKey(
                                device.normalizedMac,
                                { key, issued ->
                                    if (issued) {
                                        if (!processor.restartMissingScannedBinding(
                                                localState,
                                                device,
                                                token,
                                                resp,
                                                localKey,
                                                key
                                            )
                                        ) {
                                            activity.pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                                            return@getDeviceKey
                                        }
                                        activity.startConnection()
                                    } else {
                                        activity.pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                                    }
                                },
                                { activity.abortPairing() },
                                allowBoxTransport = false
                            )
                            return
                        }
                        // Other device types without a valid local key cannot rebuild.
                        activity.pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                        return
                    }
                    // BOUND locally but failing a rebuild condition: pairing pauses rather than
                    // generating a new key.
                    activity.pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                } else if (serverRecord != null) {
                    // 服务端已有记录但密钥无效，中止配对
                    activity.abortPairing()
                } else if (localState != null &&
                    processor.canRestartServerFirstBind(localState)
                ) {
                    // No server record: a restartable server-first bind regenerates its key from
                    // the existing local state.
                    activity.generateKeyLocallyThenConnect(localState)
                } else if (localState != null &&
                    DeviceBindingRecoveryPolicy.canRestartUnsubmitted(localState)
                ) {
                    // A valid local key restarts the unsubmitted bind without key regeneration; a
                    // blank or malformed one is regenerated instead.
                    if (!localKey.isNullOrBlank() && km.isValidKeyFormat(localKey)) {
                        if (!processor.restartUnsubmittedBind(
                                localState,
                                localKey,
                                keyGenerationRestart = false
                            )
                        ) {
                            activity.pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                            return
                        }
                        activity.startConnection()
                    } else {
                        activity.generateKeyLocallyThenConnect(localState)
                    }
                } else if (locallyPending) {
                    // Pending phases that neither restart rule accepts abort rather than starting
                    // a fresh bind over them.
                    activity.abortPairing()
                } else {
                    // No record and no pending bind: a fresh key is generated with no prior state.
                    activity.generateKeyLocallyThenConnect()
                }
            } else {
                Log.e("DeviceConnectActivity", "查询已绑定设备返回失败,中止配对: ${resp.error}")
                activity.abortPairing()
            }
        }

}
