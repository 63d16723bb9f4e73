/*
 * Defines the closed set of events that parts of the app exchange, as one sealed class whose
 * subclasses all live in this file. Payload-free events are data objects, each a single shared
 * instance. Events with fields are data classes, so equality, hashing and toString follow their
 * constructor values. A receiver can match on the subtype in a `when` without an else branch, and
 * adding a subclass makes such matches non-exhaustive until they handle it.
 */
package com.bravavio.aiows.android.common.eventbus

import android.bluetooth.BluetoothDevice
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.filesync.AutomaticImportStartFailure
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.DeviceTransferByteProgress
import com.bravavio.aiows.android.box.filesync.ImportTaskIdentity
import com.bravavio.aiows.android.box.filesync.TransferRecoveryNotice

/**
 * 统一的事件定义
 * 使用 sealed class 实现类型安全的事件总线
 */
sealed class AppEvent {
    
    /**
     * Carries only the user id. Two LoginSuccess events with the same userId compare equal.
     */
    data class LoginSuccess(val userId: String) : AppEvent()
    /**
     * A data object has one instance and no fields, so every emission is the same value and it
     * matches by type alone.
     */
    data object SubscriptionEntitlementActivatedEvent : AppEvent()
    
    /**
     * 刷新首页卡片列表事件
     */
    data object RefreshCardEvent : AppEvent()
    
    /**
     * 刷新首页消息角标事件
     */
    data object RefreshHomeMessageEvent : AppEvent()
    
    /**
     * 删除指定卡片事件
     * 用于通知首页删除本地录音卡片
     * @param fileName 录音文件名，用于匹配要删除的卡片
     */
    data class DeleteLocalAudioCardEvent(val fileName: String) : AppEvent()
    /**
     * Identifies the changed card by cardId only. A receiver gets no changed fields and must look
     * the card up itself.
     */
    data class CardUpdatedEvent(val cardId: String) : AppEvent()
    data object LogoutEvent : AppEvent()
    /**
     * Equality and hashing delegate to BluetoothDevice's own equals for the wrapped device.
     */
    data class BleConnectionSuccessEvent(val bluetoothDevice: BluetoothDevice) : AppEvent()

    data class BluetoothStateChangedEvent(val enabled: Boolean) : AppEvent()
    
    /**
     * Has no payload, unlike Mr20UsbFileReadRequestEvent, which names the DeviceSession to read
     * from.
     */
    data object UsbFileReadRequestEvent : AppEvent()

    /**
     * session defaults to null, so a producer can report the enabled state without a session.
     * Equality still compares session along with enabled.
     */
    data class UsbFileReadStateEvent(
        val enabled: Boolean,
        val session: DeviceSession? = null
    ) : AppEvent()

    data class Mr20UsbFileReadRequestEvent(val session: DeviceSession) : AppEvent()

    /**
     * Has the same fields as Mr20SyncBatchChangedEvent. A receiver can tell the two apart only by
     * subtype, never by their values.
     */
    data class Mr20RecordingTimeCorrectedEvent(
        val account: AccountEpochToken,
        val environment: String
    ) : AppEvent()

    data class Mr20SyncBatchChangedEvent(
        val account: AccountEpochToken,
        val environment: String
    ) : AppEvent()

    /**
     * The payload is a free-form String with no structure enforced here, so sender and receiver
     * must agree on its meaning.
     */
    data class UpdateUIEvent(val data: String) : AppEvent()

    /**
     * OSS 文件上传结果事件（成功）
     */
    data class OssUploadCompletedEvent(val cardId: String) : AppEvent()

    /**
     * OSS 文件上传失败事件
     */
    data class UploadFailedEvent(val cardId: String, val reason: String) : AppEvent()

    /**
     * 固件升级可用事件
     * @param available 是否有可用升级
     * @param version 最新版本号
     * @param component 组件类型
     */
    data class FirmwareUpdateAvailableEvent(
        val available: Boolean,
        val version: String,
        val component: String
    ) : AppEvent()

    /**
     * 设备空间信息事件
     */
    data class DeviceSpaceEvent(
        val freeMb: Int,
        val totalMb: Int,
        val session: DeviceSession? = null
    ) : AppEvent()

    /**
     * 文件同步进度事件
     */
    data class FileSyncProgressEvent(
        val state: DeviceFileSyncManager.FileSyncState,
        val fileCount: Int = 0,
        val currentFileIndex: Int = 0,
        val totalFiles: Int = 0,
        val currentFileName: String = "",
        val progress: Float = 0f,
        val errorMessage: String = "",
        val transferBlock: AutomaticImportStartFailure? = null,
        val speed: String = "0 KB/s",
        val boostRequested: Boolean = false,
        val boostAvailable: Boolean = false,
        val actualWifiMode: Boolean = false,
        val wifiAwaitingFirstByte: Boolean = false,
        val wifiState: Int? = null,
        val hotspotBound: Boolean = false,
        val socketConnected: Boolean = false,
        val wifiUnavailableForBatch: Boolean = false,
        val wifiPreparationActive: Boolean = false,
        val wifiBoostBudgetSpent: Boolean = false,
        val wifiBoostIntentPending: Boolean = false,
        val bleRetryAllowed: Boolean = false,
        val bleFileStreamOpen: Boolean = true,
        val etaSeconds: Int = -1,
        val speedBytesPerSec: Long = -1L,
        val pausedByRecording: Boolean = false,
        val identity: ImportTaskIdentity? = null,
        val recoveryNotice: TransferRecoveryNotice? = null,
        val fileByteProgress: DeviceTransferByteProgress? = null
    ) : AppEvent()
}
