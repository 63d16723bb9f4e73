package com.bravavio.aiows.android.db.entity

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.bravavio.aiows.android.box.device.DeviceType
import kotlinx.parcelize.Parcelize

/**
 * Cloud-upload state for a box-owned recording/import.
 *
 * A row may only enter the cloud pipeline when [isCloudPipelineEligibleForOwner]
 * holds for the current owner fingerprint.
 */
@Parcelize
@Entity(tableName = "card_file")
data class CardFileInfoEntity constructor(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    var status: Int = STATUS_INIT,

    /** Whether the row has been released to the cloud pipeline. */
    var cloudPipelineReleased: Boolean = true,

    /**
     * Set when a cloud release was requested; such rows need a recording-device
     * source and a matching owner to be eligible.
     */
    var cloudReleaseRequested: Boolean = false,

    /** [DeviceType] API value of the recording source. */
    var sourceDeviceType: Int? = null,

    /** Must equal the current owner fingerprint before device-sourced rows reach cloud processing. */
    var ownerFingerprint: String? = null,

    /**
     * Import processing mode; `LOCAL_ONLY` rows never permit cloud processing,
     * `CLOUD`, `CLOUD_INDIVIDUAL` and unset rows do.
     */
    var importProcessing: String? = null,

    val fileName: String, //录音时间
    var deviceFileKey: String? = null,  //手表返回的录音key
    var deviceMac: String? = null,      // 手表蓝牙的MAC
    var deviceDir: String? = null,      // 本地文件或夹的名称
    var recordingId: String? = null,     // 云端返回的录音ID (在创建会话成功后赋值)
    val duration: Int, //录音时长
    var cardId: String? = null,
    var uploadUrl: String? = null,
    var objectKey: String? = null,
    var sessionId: String? = null,
    var title: String? = null,
    var createdAt : Long = 0L,

    var audioFilePath :String? = null,
    var transcriptFilePath :String? = null,

    /** Time of the last recording flush. */
    var lastFlushAt: Long? = null,
    /** Structured source failure reason, e.g. a deleted cloud session card. */
    var failureReason: String? = null,
    var lastErrorAt: Long? = null,
    /** Most recent structured live-recording source diagnostic code. */
    var recordingSourceErrorCode: String? = null,
    /** Measured recording duration in milliseconds. */
    var measuredDurationMs: Long? = null,
    /** Whether the row may be transcribed automatically. */
    var automaticTranscriptionApproved: Boolean = false

) : Parcelable {

    val isLocalOnly: Boolean get() = importProcessing == "LOCAL_ONLY"

    fun isIndividualImport(): Boolean = importProcessing == "CLOUD_INDIVIDUAL"

    /** Local-only imports never permit cloud processing. */
    val permitsCloudProcessing: Boolean
        get() = importProcessing == null || importProcessing == "CLOUD" || isIndividualImport()

    /**
     * Status values are ordered, so anything below STATUS_BIND_OK (10), including the fail states
     * 2, 5, 8 and 9, still counts as pending. A row with a sessionId is never pending.
     */
    fun isPendingBoxUpload(): Boolean =
        permitsCloudProcessing &&
            cloudPipelineReleased &&
            sessionId.isNullOrBlank() &&
            status < STATUS_BIND_OK

    /**
     * Released rows qualify when they carry no release request, source device or
     * owner fingerprint, or when they come from a recording device and belong to
     * [currentOwnerFingerprint].
     */
    fun isCloudPipelineEligibleForOwner(currentOwnerFingerprint: String?): Boolean {
        if (!permitsCloudProcessing) return false
        if (!cloudPipelineReleased) return false

        val key = sourceDeviceType
        // Legacy-shaped rows with no release request, no source device and no owner fingerprint
        // qualify without any owner check, even when currentOwnerFingerprint is null.
        if (!cloudReleaseRequested && key == null && ownerFingerprint.isNullOrBlank()) {
            return true
        }
        if (key != null) {
            // An API value that DeviceType cannot map makes the row ineligible rather than
            // treating it as unknown-but-allowed.
            val type = DeviceType.fromApiValue(key) ?: return false
            if (!type.isRecordingDevice) return false
            // A blank current fingerprint never matches, so device-sourced rows stay out of the
            // pipeline while no owner is known, even if their own fingerprint is also null.
            return !currentOwnerFingerprint.isNullOrBlank() &&
                ownerFingerprint == currentOwnerFingerprint
        }
        // A row with a release request or a stored fingerprint but no source device never
        // qualifies.
        return false
    }

    companion object {
        /**
         * The numeric order of these codes is relied on by comparisons, so new states must keep
         * it.
         */
        const val STATUS_INIT: Int = 0
        const val STATUS_START: Int = 1
        const val STATUS_UPLOAD_FAIL: Int = 2
        const val STATUS_UPLOAD: Int = 3
        const val STATUS_STARTED: Int = 4 //START接口请求成功
        const val STATUS_CREATE_FAIL: Int = 5
        const val STATUS_CREATED: Int = 6
        const val STATUS_BIND_STARTED: Int = 7
        const val STATUS_BIND_FAIL: Int = 8
        const val STATUS_BIND_QUOTA: Int = 9
        const val STATUS_BIND_OK: Int = 10
        const val STATUS_COMPLETE: Int = 11
        const val STATUS_AWAITING_REVIEW: Int = 12

        const val SOURCE_CARD_DELETED: String = "SESSION_CARD_DELETED"
    }

    /**
     * Compares against SOURCE_CARD_DELETED, so failureReason must be written with that exact
     * constant.
     */
    val hasDeletedCloudCard: Boolean
        get() = failureReason == SOURCE_CARD_DELETED
}
