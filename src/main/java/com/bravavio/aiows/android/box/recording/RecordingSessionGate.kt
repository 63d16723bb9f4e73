/*
 * Pure predicates that decide whether a status query or its reply still belongs to the live
 * connection. Callers pass in the captured and current state, and every listed condition must
 * hold.
 */
package com.bravavio.aiows.android.box.recording

import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType

/** 判断录音查询或状态回包是否属于当前连接代际。 */
object RecordingSessionGate {
    /** 只有 BLE 传输和当前设备都处于已连接状态时才接受。 */
    fun acceptsConnectedTransport(
        transportState: ConnectionState,
        activeDeviceState: ConnectionState,
    ): Boolean = transportState == ConnectionState.CONNECTED &&
        activeDeviceState == ConnectionState.CONNECTED

    /** 要求同一 HERA_CLIP 会话、客户端和代际且尚未应答；文件通道忙时需持有文件边界。 */
    fun acceptsCardStatusQuery(
        requestSession: DeviceSession,
        activeRecordingSession: DeviceSession?,
        currentControlSession: DeviceSession?,
        sessionMatchesCurrentClient: Boolean,
        statusGenerationCurrent: Boolean,
        unansweredStatusQueryForClient: Boolean,
        fileTransferChannelBusy: Boolean,
        ownedFileBoundary: () -> Boolean,
    ): Boolean {
        // Requires a HERA_CLIP session that equals both the active recording session and the
        // current control session, plus a current client and generation, and no unanswered query.
        // ownedFileBoundary is called only when the file channel is busy, and then it must return
        // true.
        return requestSession.ref.type == DeviceType.HERA_CLIP &&
            requestSession == activeRecordingSession &&
            requestSession == currentControlSession &&
            sessionMatchesCurrentClient &&
            statusGenerationCurrent &&
            !unansweredStatusQueryForClient &&
            (!fileTransferChannelBusy || ownedFileBoundary())
    }

    /** 普通延迟回调只需要确认传输状态、客户端身份以及状态版本。 */
    fun acceptsDelayedStatusQuery(
        transportState: ConnectionState,
        activeDeviceState: ConnectionState,
        sameClient: Boolean,
        expectedEpoch: Long,
        currentEpoch: Long,
    ): Boolean = acceptsConnectedTransport(transportState, activeDeviceState) &&
        sameClient &&
        expectedEpoch == currentEpoch
}
