package com.bravavio.aiows.android.box.device.prodemo

import android.app.Application
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The demo ingress session of one card: reads the server's ingress endpoints (or the cellular
 * config version) before a capture starts and follows the capture's identity. Requests run only
 * while the signed-in owner and the connected card stay the same.
 */
internal class ProDemoIngress(
    app: Application,
    private val target: CellularUploadTarget,
) {
    private val gate: AccountEpochGate = AccountEpochGates.get(app)
    private val owner: AccountEpochToken? = gate.snapshot().ownerFingerprint?.let(gate::capture)
    private val manager = BleDeviceManager.getInstance(app)
    private val client = ProLiveClient(::valid, { HybridAuthManager.getInstance(app).authToken })
    private val mutableStatus = MutableStateFlow("演示服务未准备")
    private val mutableNotice = MutableStateFlow<ProUiNotice?>(null)
    private var config: ProDemoIngressConfig? = null
    private var deviceMeetingId: String? = null
    private var purpose: String? = null
    private var identity = ProCaptureIdentity()

    val status: StateFlow<String> = mutableStatus.asStateFlow()
    val notice: StateFlow<ProUiNotice?> = mutableNotice.asStateFlow()

    fun valid(): Boolean =
        owner != null && gate.isTokenValid(owner) && ProDeviceEntry.targetFor(manager) == target

    /** Reads the card's cellular config version the server holds; throws ProCellularFailure. */
    suspend fun prepareCellular(): Int {
        check(valid()) { "账号或设备已变化" }
        val version = ProCellularReadiness.version(client.json("/v3/devices/${target.deviceId}/cellular"), target.deviceId)
        mutableStatus.value = "蜂窝上传配置已核对"
        return version
    }

    /** Reads the server's WHOLE and LIVE ingress endpoints for this card. */
    suspend fun prepare(listen: Boolean): ProDemoIngressConfig {
        check(valid()) { "账号或设备已变化" }
        mutableNotice.value = null
        val data = client.json("/v3/devices/${target.deviceId}/demo-ingress/config")
        val next = ProDemoIngressWire.config(data, target.deviceId, target.deviceMac.orEmpty())
        check(!listen || ProDemoIngressWire.pureListenSupported(data)) { "演示服务暂不支持纯监听" }
        config = next
        identity = ProCaptureIdentity()
        mutableStatus.value = "演示服务地址已读取"
        return next
    }

    /** The card saved the endpoints of [prepare]. */
    fun configurationSaved() {
        if (config != null) mutableStatus.value = "设备已保存演示服务地址"
    }

    fun setDeviceMeetingId(id: String?) {
        deviceMeetingId = id
    }

    fun captureStarted(meetingFlow: Boolean, listenFlow: Boolean) {
        purpose = if (listenFlow) "listen" else "transcribe"
        if (!meetingFlow) deviceMeetingId = null
        mutableStatus.value = "设备已开始采音，等待录音身份"
    }

    /** Follows the capture identity the card reports; a confirmed identity arms the window. */
    fun captureIdentity(next: ProCaptureIdentity) {
        identity = ProCaptureIdentity(next.fileName ?: identity.fileName, next.liveWireId ?: identity.liveWireId)
        val mode = if (identity.liveWireId != null) "live" else "whole"
        if (ProDemoIngressWire.canArm(mode, identity)) mutableStatus.value = "录音身份已确认"
    }

    fun close() {
        config = null
        client.close()
    }
}
