/*
 * Names one import attempt by account epoch, device type, MAC, task id and attempt number, and
 * turns it into and back from a pipe-joined string. decode returns null instead of throwing on any
 * malformed token.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.utils.LogRedact

/** Identity of one import task attempt on a recording device. */
data class ImportTaskIdentity(
    val accountEpoch: Long,
    val deviceType: DeviceType,
    val deviceMac: String,
    val taskId: String,
    val attemptId: Int,
) {
    /**
     * MAC is compared ignoring case, unlike the data-class equals, so two identities can be the
     * same attempt yet not equal.
     */
    fun sameTask(other: ImportTaskIdentity): Boolean =
        accountEpoch == other.accountEpoch && deviceType == other.deviceType &&
            deviceMac.equals(other.deviceMac, ignoreCase = true) && taskId == other.taskId

    fun sameAttempt(other: ImportTaskIdentity): Boolean =
        sameTask(other) && attemptId == other.attemptId

    /** Pipe-separated token that [Companion.decode] reads back. */
    fun encode(): String =
        listOf(accountEpoch.toString(), deviceType.name, deviceMac, taskId, attemptId.toString())
            .joinToString(SEP)

    companion object {
        // Copies the device and task fields from the task and pairs them with the given epoch.
        fun of(accountEpoch: Long, task: ImportTask): ImportTaskIdentity =
            ImportTaskIdentity(accountEpoch, task.deviceType, task.deviceMac, task.taskId, task.attemptId)

        fun decode(raw: String?): ImportTaskIdentity? {
            if (raw.isNullOrBlank()) return null
            val parts = raw.split(SEP)
            // Exactly five parts are required, so a MAC or task id containing "|" splits into more
            // and decodes to null.
            if (parts.size != FIELD_COUNT) return null
            val epoch = parts[0].toLongOrNull() ?: return null
            // The name must match exactly and be a recording device type, or the token is
            // rejected.
            val type = DeviceType.entries.firstOrNull { it.name == parts[1] }
                ?.takeIf(DeviceType::isRecordingDevice) ?: return null
            val attempt = parts[4].toIntOrNull() ?: return null
            if (parts[2].isBlank() || parts[3].isBlank()) return null
            return ImportTaskIdentity(epoch, type, parts[2], parts[3], attempt)
        }

        private const val SEP = "|"
        private const val FIELD_COUNT = 5
    }

    /**
     * Only the MAC goes through LogRedact; the task id and other fields are logged as they are.
     */
    fun toLogString(): String =
        "epoch=$accountEpoch type=$deviceType device=${LogRedact.mac(deviceMac)} task=$taskId attempt=$attemptId"
}
