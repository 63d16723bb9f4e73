/*
 * Delivers a cellular configuration of an API base URL, a device token and an upload switch to the
 * bound device over BLE, and reads the applied state back, as a CellularConfigTransport. Each
 * public entry point first checks reachability with unreachableReason, then runs inside
 * BleControlSession.withTap on the shared BleClient and checks again before talking to the device
 * over the tap channel of Signal values. The write path is EDIT, chunked URL, chunked TOKEN,
 * ENABLE, then COMMIT, and every step goes through exchange, which writes via writeBound and waits
 * via awaitFrame. The session epoch read on entering the session is passed to every step, so
 * identityDrifted can stop the transaction when the binding, BLE session, connected device or
 * recording state changes. Failures become Unavailable with a local reason code or Rejected with a
 * lowercased device code.
 */
package com.bravavio.aiows.android.box.device.cellular

import android.content.Context
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.DefaultDeviceProtocol
import com.bravavio.aiows.android.box.device.BleControlSession
import com.bravavio.aiows.android.box.device.BleControlSession.Signal
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.KeyManager
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

/**
 * 三项蜂窝配置的 BLE 下发事务。
 *
 * 它复用控制会话（[BleControlSession.withTap]），不拥有连接，这里只编排协议。
 */
internal class BleCellularConfigTransport(
    private val context: Context,
    private val manager: BleDeviceManager = BleDeviceManager.getInstance(context),
    /**
     * 当前绑定是否仍然有效；失效即视为不可达，并在事务中途停止下发。
     */
    private val bindingIsCurrent: () -> Boolean = { true },
    /**
     * 为 true 时 COMMIT 必须有设备的明确应用回执；为 false 时，COMMIT 报 STORAGE 后读回状态与写入
     * 一致也按已应用处理。
     */
    private val requireCommitConfirmation: Boolean = false,
) : CellularConfigTransport {

    // True only when every check in unreachableReason passes, so it follows the same order and
    // rules.
    override fun canDeliver(deviceMac: String): Boolean = unreachableReason(deviceMac) == null

    /**
     * 返回当前不可下发的原因码；可达时返回 `null`。
     */
    internal fun unreachableReason(deviceMac: String?): String? {
        // Checks run in a fixed order and the first failure decides the code. For example, a
        // dropped control link reports offline even when the MTU would also be too small.
        if (!bindingIsCurrent()) return REASON_OFFLINE
        // A missing client counts as offline, the same as a stale binding.
        val ble = manager.bleClient ?: return REASON_OFFLINE
        if (!manager.isControlLinkReady()) return REASON_OFFLINE
        // OTA、解绑、文件通道占用或录音中时，控制通道视为忙。
        if (manager.isOtaInProgress() ||
            manager.isDeviceUnbindInProgress() ||
            FileSyncCoordinator.getInstance(context)
                .isFileChannelBusyExcludingCellularConfig() ||
            FileSyncCoordinator.getInstance(context).isRecordingInProgress()
        ) return REASON_BUSY
        // Identity is checked only after the busy checks, so a busy channel reports busy even when
        // the MAC is for another device.
        if (!matchesConnectedDevice(deviceMac)) return REASON_IDENTITY
        val mtu = ble.diagnosticSnapshot().mtu
        // An unknown MTU counts as too small. An MTU of 99 gives the MTU reason, and 100 passes.
        if (mtu == null || mtu < MIN_MTU) return REASON_MTU
        return null
    }

    /**
     * [deviceMac] 必须同时是已配对设备和当前已连接设备（[BleDeviceManager.getCurrentDevice]）。
     * 地址一律按 [DeviceBindingState.normalizeMac] 归一化后忽略大小写比较。
     */
    private fun matchesConnectedDevice(deviceMac: String?): Boolean {
        // A null MAC becomes an empty string, and a blank result never matches.
        val target = DeviceBindingState.normalizeMac(deviceMac.orEmpty())
        if (target.isBlank()) return false
        // A missing paired address normalizes to an empty string, which cannot equal the non-blank
        // target.
        if (!DeviceBindingState.normalizeMac(manager.getPairedDeviceAddress().orEmpty())
                .equals(target, ignoreCase = true)
        ) return false
        // With no current device, the check fails instead of matching on the paired address alone.
        val connected = manager.getCurrentDevice()?.device?.address ?: return false
        return DeviceBindingState.normalizeMac(connected).equals(target, ignoreCase = true)
    }

    // ── 控制会话事务 ──────────────────────────────────────────────────────

    override suspend fun prepareDelivery(deviceMac: String): Boolean {
        // Checking before entering the session avoids opening a tap when delivery is impossible.
        // The check inside the session catches changes made while waiting for it.
        if (!canDeliver(deviceMac)) return false
        val ble = manager.bleClient ?: return false
        return BleControlSession.withTap(ble, false, true) {
            if (unreachableReason(deviceMac) != null) {
                return@withTap false
            }
            // The epoch is read once the session is held. Later drift checks compare against it,
            // so a reconnect during the handshake stops it.
            reauthenticate(ble, it, deviceMac, ble.currentSessionEpoch())
        }
    }

    override suspend fun writePackage(
        deviceMac: String,
        configPackage: CellularConfigPackage,
    ): CellularConfigWriteResult {
        // Reachability is checked before validation, so an unreachable device reports Unavailable
        // even for a malformed package.
        val unreachable = unreachableReason(deviceMac)
        if (unreachable != null) return CellularConfigWriteResult.Unavailable(unreachable)
        // 下发前拦截形态不合法的配置包。
        if (!CellularBleProtocol.isValidApiBaseUrl(configPackage.apiBaseUrl)) {
            cellularLog("配置包 api_base_url 不合法，拒绝下发: configVersion=${configPackage.configVersion}")
            // The code is lowercased to match the codes produced by rejected, but this path logs
            // its own message instead of a device rejection.
            return CellularConfigWriteResult.Rejected("INVALID".lowercase())
        }
        if (!CellularBleProtocol.isValidDeviceToken(configPackage.deviceToken)) {
            cellularLog("配置包 device_token 形态不合法，拒绝下发: configVersion=${configPackage.configVersion}")
            return CellularConfigWriteResult.Rejected("INVALID".lowercase())
        }
        // The client is read again because it may have been cleared after the reachability check.
        val ble = manager.bleClient
            ?: return CellularConfigWriteResult.Unavailable(REASON_OFFLINE)
        return BleControlSession.withTap(ble, false, true) {
            val reason = unreachableReason(deviceMac)
            if (reason != null) {
                return@withTap CellularConfigWriteResult.Unavailable(reason)
            }
            // The transaction runs inside the session so that its replies arrive on this session's
            // tap.
            runWriteTransaction(ble, it, configPackage, deviceMac, ble.currentSessionEpoch())
        }
    }

    /**
     * 用已保存的设备密钥重发 SET_KEY，并等待设备确认：OK 与 VERIFY 视为成功，ERR 视为失败。
     */
    internal suspend fun reauthenticate(
        ble: BleClient,
        tap: Channel<Signal>,
        deviceMac: String?,
        epoch: Long,
    ): Boolean {
        // Stops before writing anything if the device or session has already changed.
        if (identityDrifted(ble, deviceMac, epoch)) return false
        // A null MAC or no stored key gives false without sending SET_KEY.
        val key = deviceMac?.let { KeyManager.getInstance(context).getDeviceKey(it) } ?: return false
        val setKey = DefaultDeviceProtocol().buildSetKey(key)
        if (!writeBound(ble, tap, deviceMac, epoch, setKey)) return false
        // The parser returns null for any frame other than the three SK replies, so unrelated
        // notifications are skipped until the timeout.
        val ok = awaitFrame(tap, RESPONSE_TIMEOUT_MS) { frame ->
            when (frame) {
                "MCU&SK&OK", "MCU&SK&VERIFY" -> true
                "MCU&SK&ERR" -> false
                else -> null
            }
        }
        // A timeout or a write-failure signal leaves ok null, which counts as failure.
        return ok == true
    }

    internal suspend fun runWriteTransaction(
        ble: BleClient,
        tap: Channel<Signal>,
        pkg: CellularConfigPackage,
        deviceMac: String?,
        epoch: Long,
    ): CellularConfigWriteResult {
        // Stays true while the device holds an open edit that the finally block must cancel.
        var edited = false
        try {
            // 1. 开事务。
            val edit = exchange(ble, tap, CellularBleProtocol.buildEdit(pkg.configVersion), deviceMac, epoch)
                ?: return CellularConfigWriteResult.Unavailable(REASON_TIMEOUT)
            // Only an EditOpened reply sets edited. Errors and other replies return before any
            // edit exists, so no cancel is sent.
            when (edit) {
                is CellularBleProtocol.CpwReply.Err -> return rejected(edit.code)
                is CellularBleProtocol.CpwReply.EditOpened -> edited = true
                else -> return CellularConfigWriteResult.Unavailable(REASON_PROTOCOL)
            }
            // Here edit must be EditOpened, because every other branch returned. On a mismatch
            // edited stays true, so the finally block cancels.
            if (edit.configVersion != pkg.configVersion) {
                // 设备开事务回的版本必须等于请求版本。
                cellularLog("设备开事务回的版本与请求不一致，放弃本次写入: requested=${pkg.configVersion} device=${edit.configVersion}")
                return rejected("VERSION_CONFLICT")
            }

            // 2. 逐字段分片写入 URL 与 TOKEN。
            writeField(ble, tap, CellularBleProtocol.Field.URL, pkg.apiBaseUrl, deviceMac, epoch)?.let { return it }
            writeField(ble, tap, CellularBleProtocol.Field.TOKEN, pkg.deviceToken, deviceMac, epoch)?.let { return it }
            // 3. 开关总是写入：关闭也发。
            val enable = exchange(ble, tap, CellularBleProtocol.buildEnable(pkg.uploadEnabled), deviceMac, epoch)
                ?: return CellularConfigWriteResult.Unavailable(REASON_TIMEOUT)
            // The device's echoed switch must equal the requested one. A mismatch is rejected as
            // "invalid".
            when (enable) {
                is CellularBleProtocol.CpwReply.Err -> return rejected(enable.code)
                is CellularBleProtocol.CpwReply.EnableSet -> if (enable.enabled != pkg.uploadEnabled) {
                    return rejected("INVALID")
                }
                else -> return CellularConfigWriteResult.Unavailable(REASON_PROTOCOL)
            }

            // 4. 提交。
            val commit = commit(ble, tap, pkg, deviceMac, epoch)
            // Only Applied clears the flag. A rejected or unavailable commit still leads to a
            // cancel.
            if (commit is CellularConfigWriteResult.Applied) edited = false
            return commit
        } finally {
            // Runs on every exit, including exceptions and cancellation. The cancel is skipped
            // after drift, so it is never sent to a different device or session, and its write
            // result is not checked.
            if (edited && !identityDrifted(ble, deviceMac, epoch)) {
                // 事务已开但未应用：身份未变时通知设备取消。
                ble.write(CellularBleProtocol.buildCancel())
            }
        }
    }

    /**
     * 分片写入一个字段：逐片等待设备回 NEXT 并核对字段与偏移。全部写完返回 `null`，否则返回失败结果。
     */
    private suspend fun writeField(
        ble: BleClient,
        tap: Channel<Signal>,
        field: CellularBleProtocol.Field,
        value: String,
        deviceMac: String?,
        epoch: Long,
    ): CellularConfigWriteResult? {
        // Each chunk carries its own offset and text. If no chunks are produced, nothing is sent
        // and the field counts as written.
        val chunks = CellularBleProtocol.chunk(value)
        chunks.forEachIndexed { index, chunk ->
            val frame = CellularBleProtocol.buildFieldChunk(field, chunk)
            val reply = exchange(ble, tap, frame, deviceMac, epoch)
            if (reply == null) {
                // A null reply means a timeout, a failed write or identity drift. A device BUSY
                // arrives as an Err, not null.
                cellularLog("字段分片无回执: field=${field.wire} chunk=${index + 1}/${chunks.size} offset=${chunk.offset}")
                return CellularConfigWriteResult.Unavailable(REASON_TIMEOUT)
            }
            when (reply) {
                is CellularBleProtocol.CpwReply.Err -> return rejected(reply.code)
                is CellularBleProtocol.CpwReply.Next -> {
                    // The device must report the next offset for the same field. For example, a
                    // 40-character chunk at offset 0 expects NEXT at offset 40.
                    val expected = chunk.offset + chunk.text.length
                    if (reply.field != field || reply.nextOffset != expected) {
                        cellularLog("字段分片 offset 不一致: field=${field.wire} expected=$expected device=${reply.nextOffset}")
                        return rejected("INCOMPLETE")
                    }
                }
                else -> return CellularConfigWriteResult.Unavailable(REASON_PROTOCOL)
            }
        }
        // Reached only after every chunk was acknowledged at its expected offset.
        return null
    }

    /** 提交落盘：设备的应用回执须与写入的版本和开关一致才算应用。 */
    private suspend fun commit(
        ble: BleClient,
        tap: Channel<Signal>,
        pkg: CellularConfigPackage,
        deviceMac: String?,
        epoch: Long,
    ): CellularConfigWriteResult {
        // The commit uses the longer timeout instead of the default one.
        val reply = exchange(ble, tap, CellularBleProtocol.buildCommit(), deviceMac, epoch, COMMIT_TIMEOUT_MS)
            ?: return CellularConfigWriteResult.Unavailable(REASON_TIMEOUT)
        when (reply) {
            is CellularBleProtocol.CpwReply.Applied -> {
                // Both the version and the switch must match the request. Either mismatch is
                // reported as "version_conflict".
                if (reply.configVersion != pkg.configVersion) {
                    cellularLog("设备回执版本与写入版本不一致: wrote=${pkg.configVersion} device=${reply.configVersion}")
                    return rejected("VERSION_CONFLICT")
                }
                if (reply.uploadEnabled != pkg.uploadEnabled) {
                    cellularLog("设备回执的开关值与写入不一致: wrote=${pkg.uploadEnabled} device=${reply.uploadEnabled}")
                    return rejected("VERSION_CONFLICT")
                }
                cellularLog("配置包已应用: configVersion=${reply.configVersion} duplicate=${reply.duplicate}")
                return CellularConfigWriteResult.Applied
            }
            is CellularBleProtocol.CpwReply.Err -> {
                // 未要求明确确认时，STORAGE 错误后读回状态核对版本与开关，一致即按已应用处理。
                if (!requireCommitConfirmation && reply.code.equals("STORAGE", ignoreCase = true)) {
                    // readState writes directly, not through exchange, so it has no BUSY retry and
                    // no identity check, and it shares this commit's tap.
                    val stored = readState(ble, tap)
                    if (stored != null &&
                        stored.configVersion == pkg.configVersion &&
                        stored.uploadEnabled == pkg.uploadEnabled
                    ) {
                        cellularLog("COMMIT 报 STORAGE，但读回与写入一致，按已应用处理: configVersion=${stored.configVersion}")
                        return CellularConfigWriteResult.Applied
                    }
                }
                // Any other error code, or STORAGE with a missing or mismatched readback, is
                // rejected with the device's code.
                return rejected(reply.code)
            }
            else -> return CellularConfigWriteResult.Unavailable(REASON_PROTOCOL)
        }
    }

    override suspend fun readAppliedConfig(deviceMac: String): CellularConfigReadResult {
        val unreachable = unreachableReason(deviceMac)
        if (unreachable != null) return CellularConfigReadResult.Unavailable(unreachable)
        val ble = manager.bleClient
            ?: return CellularConfigReadResult.Unavailable(REASON_OFFLINE)
        // readState runs inside the session so the state frames arrive on this tap.
        val state = BleControlSession.withTap(ble, false, true) {
            // 进入会话后重新确认可达。
            if (unreachableReason(deviceMac) != null) {
                return@withTap null
            }
            readState(ble, it)
        } ?: return CellularConfigReadResult.Unavailable(REASON_TIMEOUT)
        return CellularConfigReadResult.Applied(
            configVersion = state.configVersion,
            uploadEnabled = state.uploadEnabled,
        )
    }

    override suspend fun setTransferMode(
        deviceMac: String,
        mode: CellularBleProtocol.TransferMode,
    ): Boolean {
        if (unreachableReason(deviceMac) != null) return false
        val ble = manager.bleClient ?: return false
        return BleControlSession.withTap(ble, false, true) {
            if (unreachableReason(deviceMac) != null) {
                return@withTap false
            }
            // 写入后等设备回报的模式，与请求一致才算确认。
            if (!ble.write(CellularBleProtocol.buildTransferMode(mode))) return@withTap false
            // Frames that parseTransferModeOk does not recognize are skipped. A timeout yields
            // null, which never equals the mode.
            val reported = awaitFrame(it, RESPONSE_TIMEOUT_MS) { CellularBleProtocol.parseTransferModeOk(it) }
            val confirmed = reported == mode
            cellularLog("设置设备默认路由: mode=${mode.wire} confirmed=$confirmed")
            confirmed
        }
    }

    /** 读取设备当前已应用的配置状态；写入失败、收到失败信号或超时返回 `null`。 */
    private suspend fun readState(
        ble: BleClient,
        tap: Channel<Signal>,
    ): CellularBleProtocol.CprFrame.State? {
        // A failed READ write returns null before any waiting starts.
        if (!ble.write(CellularBleProtocol.buildRead())) return null
        var state: CellularBleProtocol.CprFrame.State? = null
        val infoRows = ArrayList<CellularBleProtocol.CprFrame.Url>()
        // One timeout covers the whole loop, not each frame, so a slow stream of other frames
        // still ends after the limit.
        return withTimeoutOrNull(RESPONSE_TIMEOUT_MS) {
            while (state == null) {
                // receive suspends until the session delivers a signal. A Failed signal ends the
                // read with null.
                when (val signal = tap.receive()) {
                    is Signal.Failed -> return@withTimeoutOrNull null
                    is Signal.Notify ->
                        when (val frame = CellularBleProtocol.parseCpr(signal.text)) {
                            is CellularBleProtocol.CprFrame.State -> state = frame
                            is CellularBleProtocol.CprFrame.Url -> infoRows.add(frame)
                            else -> Unit // 其他帧忽略，继续等状态帧
                        }
                }
            }
            state
        }
    }

    // ── 收发底座 ──────────────────────────────────────────────────────────

    /** 一问一答：发一帧、等下一个 CPW 回复；设备回 BUSY 时退避重试。 */
    private suspend fun exchange(
        ble: BleClient,
        tap: Channel<Signal>,
        frame: ByteArray,
        deviceMac: String?,
        epoch: Long,
        timeoutMs: Long = RESPONSE_TIMEOUT_MS,
    ): CellularBleProtocol.CpwReply? {
        // There are at most three attempts. The waits are 400 ms before the second and 800 ms
        // before the third.
        repeat(BUSY_RETRIES + 1) { attempt ->
            if (attempt > 0) {
                // 线性退避后重试。
                delay(BUSY_BACKOFF_MS * attempt)
            }
            // Drift is checked before every attempt, including retries after BUSY.
            if (identityDrifted(ble, deviceMac, epoch)) return null
            if (!writeBound(ble, tap, deviceMac, epoch, frame)) return null
            // CANCELLED 回复不算本次的回复，继续等待。
            val response = awaitFrame(tap, timeoutMs) { frame ->
                CellularBleProtocol.parseCpw(frame)
                    ?.takeIf { it !is CellularBleProtocol.CpwReply.Cancelled }
            } ?: return null
            // BUSY is matched ignoring case, and the whole frame is sent again on the next
            // attempt.
            if (response is CellularBleProtocol.CpwReply.Err && response.code.equals("BUSY", true)) return@repeat
            return response
        }
        // After three BUSY replies in a row, a BUSY error is returned, which callers turn into
        // Rejected with "busy".
        return CellularBleProtocol.CpwReply.Err("BUSY")
    }

    /** 等下一个被 [parse] 接受的通知；超时或收到写入失败信号时返回 `null`。 */
    private suspend fun <T : Any> awaitFrame(
        tap: Channel<Signal>,
        timeoutMs: Long,
        parse: (String) -> T?,
    ): T? = withTimeoutOrNull(timeoutMs) {
        // parse returning null keeps the loop waiting, so notifications of other kinds are
        // skipped.
        var result: T? = null
        while (result == null) {
            // Failed signals come from the failure callback in writeBound.
            when (val signal = tap.receive()) {
                is Signal.Failed -> return@withTimeoutOrNull null
                is Signal.Notify -> result = parse(signal.text)
            }
        }
        result
    }

    /**
     * 在守卫下写入：调用方协程已不活跃或身份漂移时不写；失败回调向 [tap] 投递 [Signal.Failed]，
     * 让等待中的读取立即结束。
     */
    private suspend fun writeBound(
        ble: BleClient,
        tap: Channel<Signal>,
        deviceMac: String?,
        epoch: Long,
        bytes: ByteArray,
    ): Boolean {
        // The caller's context is captured so the guard tests the caller's Job. If the context has
        // no Job, the guard is false and nothing is written.
        val caller = coroutineContext
        // trySend does not suspend. If the channel cannot accept the signal, the failure notice is
        // dropped.
        return ble.writeGuarded(
            bytes,
            { caller[Job]?.isActive == true && !identityDrifted(ble, deviceMac, epoch) },
            { tap.trySend(Signal.Failed) },
        )
    }

    /**
     * 事务中途的身份复核：绑定、BLE 会话纪元和连接设备都必须未变；设备开始录音时同样停止下发。
     */
    internal fun identityDrifted(ble: BleClient, deviceMac: String?, epoch: Long): Boolean {
        // The epoch comparison catches a reconnect even when it is to the same MAC and binding.
        if (!bindingIsCurrent() || ble.currentSessionEpoch() != epoch || !matchesConnectedDevice(deviceMac)) {
            cellularLog("事务中途设备身份或 BLE 会话变化，停止下发")
            return true
        }
        // Recording also counts as drift, so the transaction gives way to it.
        if (FileSyncCoordinator.getInstance(context).isRecordingInProgress()) {
            cellularLog("事务中途设备开始录音，让路并停止下发")
            return true
        }
        return false
    }

    // Device codes are lowercased. For example, "VERSION_CONFLICT" becomes "version_conflict".
    private fun rejected(code: String): CellularConfigWriteResult.Rejected {
        cellularLog("设备拒绝配置写入: code=$code")
        return CellularConfigWriteResult.Rejected(code.lowercase())
    }

    // The REASON values are the codes carried by Unavailable results.
    private companion object {
        const val REASON_OFFLINE = "ble_not_connected"
        const val REASON_BUSY = "ble_channel_busy"
        const val REASON_MTU = "ble_mtu_too_small"
        const val REASON_IDENTITY = "ble_other_device"
        const val REASON_TIMEOUT = "ble_no_reply"
        const val REASON_PROTOCOL = "ble_unexpected_reply"

        /**
         * The minimum is compared against the MTU reported by the client's diagnostic snapshot.
         */
        const val MIN_MTU = 100
        /**
         * This is the default wait for each reply and for readState.
         */
        const val RESPONSE_TIMEOUT_MS = 5_000L
        /**
         * This is used only for the COMMIT reply.
         */
        const val COMMIT_TIMEOUT_MS = 10_000L
        /**
         * Retries are counted after the first attempt.
         */
        const val BUSY_RETRIES = 2
        /**
         * This is multiplied by the attempt number to give a linear backoff.
         */
        const val BUSY_BACKOFF_MS = 400L
    }
}
