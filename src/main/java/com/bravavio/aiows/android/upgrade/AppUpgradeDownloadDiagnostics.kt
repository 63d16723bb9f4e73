/*
 * Holds a snapshot of an upgrade download's status, byte progress, network and device details and
 * renders it three ways: localized multi-line text for users, a single-line key=value string for
 * logs, and a Parcel form. Status name and reason are not stored; they are re-derived from
 * statusCode and reasonCode through AppUpgradeDownloadDiagnosticMapper on each access. toUserText
 * wraps toBodyText with a title line. writeToParcel and CREATOR must read and write the fields in
 * the same order.
 */
package com.bravavio.aiows.android.upgrade

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.bravavio.aiows.android.R
import java.util.Locale

data class AppUpgradeDownloadDiagnostics(
    val statusCode: Int,
    val reasonCode: Int?,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val networkType: String,
    val manufacturer: String,
    val model: String,
    val sdkInt: Int,
    val apkHost: String,
    val checkedAt: String,
) : Parcelable {
    val statusName: String
        get() = AppUpgradeDownloadDiagnosticMapper.statusName(statusCode)

    /**
     * Recomputed on every access. toBodyText uses it for the localized message and toLogFields for
     * logKey, so each call maps the codes once more.
     */
    private val reason: ReasonInfo
        get() = AppUpgradeDownloadDiagnosticMapper.describeReason(statusCode, reasonCode).let {
            ReasonInfo(it.rawReason, it.code, it.textResId, it.recoverablePaused, it.showRawCode)
        }

    fun toBodyText(context: Context): String = buildString {
        // A missing reason code prints as "-" here, while toLogFields writes "none".
        appendLine(
            context.getString(
                R.string.upgrade_diag_reason,
                reason.message(context),
                statusName,
                reasonCode?.toString() ?: "-",
            ),
        )
        appendLine(context.getString(R.string.upgrade_diag_network, networkType))
        appendLine(
            context.getString(
                R.string.upgrade_diag_progress,
                formatBytes(downloadedBytes),
                formatBytes(totalBytes),
            ),
        )
        appendLine(context.getString(R.string.upgrade_diag_device, manufacturer, model, sdkInt.toString()))
        appendLine(context.getString(R.string.upgrade_diag_host, apkHost))
        // The last line uses append rather than appendLine, so the body ends without a trailing
        // newline.
        append(context.getString(R.string.upgrade_diag_checked_at, checkedAt))
    }

    /**
     * The title and body are separated by a single newline character.
     */
    fun toUserText(context: Context): String = buildString {
        append(context.getString(R.string.upgrade_diagnostics_title))
        append('\n')
        append(toBodyText(context))
    }

    /**
     * Each value goes through sanitize, so runs of whitespace become one underscore: a model "A
     * B" logs as model=A_B. This keeps every pair free of spaces, so splitting the line on spaces
     * gives back the pairs.
     */
    fun toLogFields(): String = listOf(
        "statusName" to statusName,
        "statusCode" to statusCode,
        "reasonKey" to reason.logKey,
        "reasonCode" to (reasonCode ?: "none"),
        "downloadedBytes" to downloadedBytes,
        "totalBytes" to totalBytes,
        "networkType" to networkType,
        "manufacturer" to manufacturer,
        "model" to model,
        "sdkInt" to sdkInt,
        "apkHost" to apkHost,
        "checkedAt" to checkedAt,
    ).joinToString(" ") { (key, value) -> "$key=${sanitize(value)}" }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(statusCode)
        // Nullable reason code: a 0 marker when absent, otherwise a 1 marker followed by the value.
        dest.writeInt(reasonCode?.let {
            // This runs while the outer writeInt's argument is being evaluated, so the 1 marker
            // lands before the value. A null code skips it and writes only 0.
            dest.writeInt(1)
            it
        } ?: 0)
        dest.writeLong(downloadedBytes)
        dest.writeLong(totalBytes)
        dest.writeString(networkType)
        dest.writeString(manufacturer)
        dest.writeString(model)
        dest.writeInt(sdkInt)
        dest.writeString(apkHost)
        dest.writeString(checkedAt)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppUpgradeDownloadDiagnostics> =
            object : Parcelable.Creator<AppUpgradeDownloadDiagnostics> {
                // Reads the fields in exactly the order writeToParcel wrote them. The reasonCode
                // marker decides whether a second int is read. readString()!! throws if a string
                // slot holds null.
                override fun createFromParcel(parcel: Parcel): AppUpgradeDownloadDiagnostics =
                    AppUpgradeDownloadDiagnostics(
                        statusCode = parcel.readInt(),
                        reasonCode = if (parcel.readInt() == 0) null else parcel.readInt(),
                        downloadedBytes = parcel.readLong(),
                        totalBytes = parcel.readLong(),
                        networkType = parcel.readString()!!,
                        manufacturer = parcel.readString()!!,
                        model = parcel.readString()!!,
                        sdkInt = parcel.readInt(),
                        apkHost = parcel.readString()!!,
                        checkedAt = parcel.readString()!!,
                    )

                override fun newArray(size: Int): Array<AppUpgradeDownloadDiagnostics?> =
                    arrayOfNulls(size)
            }

        private val WS = Regex("\\s+")

        private fun sanitize(value: Any?): String = value.toString().replace(WS, "_")

        /**
         * Worked values: 0 or negative gives "0B", 512 gives "0.5KB", 1536 gives "1.5KB", and
         * 5242880 gives "5.0MB". Locale.US keeps the decimal point a dot whatever the device
         * locale.
         */
        fun formatBytes(bytes: Long): String = when {
            bytes <= 0 -> "0B"
            bytes < 1024 * 1024 -> String.format(Locale.US, "%.1fKB", bytes / 1024.0)
            else -> String.format(Locale.US, "%.1fMB", bytes / 1024.0 / 1024.0)
        }
    }
}
