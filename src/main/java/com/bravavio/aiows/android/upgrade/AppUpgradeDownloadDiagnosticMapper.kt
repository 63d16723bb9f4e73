/*
 * Turns a download status and an optional reason number into a ReasonInfo holding a fixed code
 * string, a message resource id and two display flags, and turns a status alone into a readable
 * name. describeReason decides by status first. The three negative in-app sentinels map straight
 * to their own messages, PAUSED and FAILED pass the reason to their own lookup tables, and every
 * other status only checks whether a reason is present. isRecoverablePaused calls describeReason,
 * so the paused table is the one place that decides recoverability. The object keeps no mutable
 * state, so each result depends only on the arguments.
 */
package com.bravavio.aiows.android.upgrade

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

/**
 * Maps DownloadManager's (status, reason) tuple to diagnostic codes and
 * message resource ids.
 *
 * Codes are stable enum-like names; the user-visible text is resolved by the
 * caller via the [ReasonInfo.textResId] field.
 *
 * Status and reason constants mirror `android.app.DownloadManager`.
 */
object AppUpgradeDownloadDiagnosticMapper {

    /** Mirrors `DownloadManager.STATUS_PENDING`. */
    private const val STATUS_PENDING = 1
    /** Mirrors `DownloadManager.STATUS_RUNNING`. */
    private const val STATUS_RUNNING = 2
    /** Mirrors `DownloadManager.STATUS_PAUSED`. */
    private const val STATUS_PAUSED = 4
    /** Mirrors `DownloadManager.STATUS_SUCCESSFUL`. */
    private const val STATUS_SUCCESSFUL = 8
    /** Mirrors `DownloadManager.STATUS_FAILED`. */
    private const val STATUS_FAILED = 16

    /**
     * In-app sentinel: DownloadManager service is unavailable on this device.
     */
    const val STATUS_DOWNLOAD_MANAGER_UNAVAILABLE = -1

    /** In-app sentinel: enqueueing the download failed. */
    const val STATUS_ENQUEUE_FAILED = -2

    /** In-app sentinel: the downloaded file failed verification. */
    const val STATUS_VERIFY_FAILED = -3

    /** Mirrors `DownloadManager.PAUSED_WAITING_TO_RETRY`. */
    private const val PAUSED_WAITING_TO_RETRY = 1
    /** Mirrors `DownloadManager.PAUSED_WAITING_FOR_NETWORK`. */
    private const val PAUSED_WAITING_FOR_NETWORK = 2
    /** Mirrors `DownloadManager.PAUSED_QUEUED_FOR_WIFI`. */
    private const val PAUSED_QUEUED_FOR_WIFI = 3
    /** Mirrors `DownloadManager.PAUSED_UNKNOWN`. */
    private const val PAUSED_UNKNOWN = 4

    /** Mirrors `DownloadManager.ERROR_UNKNOWN`. */
    private const val ERROR_UNKNOWN = 1000
    /** Mirrors `DownloadManager.ERROR_FILE_ERROR`. */
    private const val ERROR_FILE_ERROR = 1001
    /** Mirrors `DownloadManager.ERROR_UNHANDLED_HTTP_CODE`. */
    private const val ERROR_UNHANDLED_HTTP_CODE = 1002
    /** Mirrors `DownloadManager.ERROR_HTTP_DATA_ERROR`. */
    private const val ERROR_HTTP_DATA_ERROR = 1004
    /** Mirrors `DownloadManager.ERROR_TOO_MANY_REDIRECTS`. */
    private const val ERROR_TOO_MANY_REDIRECTS = 1005
    /** Mirrors `DownloadManager.ERROR_INSUFFICIENT_SPACE`. */
    private const val ERROR_INSUFFICIENT_SPACE = 1006
    /** Mirrors `DownloadManager.ERROR_DEVICE_NOT_FOUND`. */
    private const val ERROR_DEVICE_NOT_FOUND = 1007
    /** Mirrors `DownloadManager.ERROR_CANNOT_RESUME`. */
    private const val ERROR_CANNOT_RESUME = 1008
    /** Mirrors `DownloadManager.ERROR_FILE_ALREADY_EXISTS`. */
    private const val ERROR_FILE_ALREADY_EXISTS = 1009

    /**
     * These are compared only under STATUS_FAILED, where the reason value is read as a plain HTTP
     * status number rather than a DownloadManager constant.
     */
    private const val HTTP_401 = 401
    private const val HTTP_403 = 403
    private const val HTTP_404 = 404
    private const val HTTP_407 = 407
    /**
     * The bounds are used with until, so they are half-open. The 4xx range covers 400 through 487
     * and the 5xx range covers 500 through 599. A failed reason of 488 or 499 matches neither
     * range and ends as UNKNOWN_FAILURE.
     */
    private const val HTTP_4XX_FIRST = 400
    private const val HTTP_4XX_LAST_EXCLUSIVE = 488
    private const val HTTP_5XX_FIRST = 500
    private const val HTTP_5XX_LAST_EXCLUSIVE = 600

    /** Stable code identifier plus user-visible message resource id. */
    data class ReasonInfo(
        val rawReason: Int?,
        val code: String,
        @StringRes val textResId: Int,
        val recoverablePaused: Boolean = false,
        val showRawCode: Boolean = false
    )

    /**
     * Gives a status name for diagnostics. A value outside the eight known ones keeps its number,
     * so 32 yields UNKNOWN_STATUS_32 and nothing throws.
     */
    fun statusName(status: Int): String = when (status) {
        STATUS_PENDING -> "PENDING"
        STATUS_RUNNING -> "RUNNING"
        STATUS_PAUSED -> "PAUSED"
        STATUS_SUCCESSFUL -> "SUCCESSFUL"
        STATUS_FAILED -> "FAILED"
        STATUS_DOWNLOAD_MANAGER_UNAVAILABLE -> "DOWNLOAD_MANAGER_UNAVAILABLE"
        STATUS_ENQUEUE_FAILED -> "ENQUEUE_FAILED"
        STATUS_VERIFY_FAILED -> "VERIFY_FAILED"
        else -> "UNKNOWN_STATUS_$status"
    }

    /**
     * The status is checked before the reason because the same reason number means different
     * things under PAUSED and FAILED. For example, reason 1 gives PAUSED_WAITING_TO_RETRY when
     * paused but UNKNOWN_FAILURE when failed. In every branch rawReason echoes the input reason,
     * null included.
     */
    fun describeReason(status: Int, reason: Int?): ReasonInfo = when (status) {
        // The sentinel statuses ignore the reason when choosing the message and never mark a pause
        // as recoverable. The reason is still kept in rawReason.
        STATUS_DOWNLOAD_MANAGER_UNAVAILABLE -> ReasonInfo(
            rawReason = reason,
            code = "DOWNLOAD_MANAGER_UNAVAILABLE",
            textResId = R.string.upgrade_diag_reason_dm_unavailable,
            recoverablePaused = false,
            showRawCode = false
        )
        STATUS_ENQUEUE_FAILED -> ReasonInfo(
            rawReason = reason,
            code = "ENQUEUE_FAILED",
            textResId = R.string.upgrade_diag_reason_enqueue_failed,
            recoverablePaused = false,
            showRawCode = false
        )
        STATUS_VERIFY_FAILED -> ReasonInfo(
            rawReason = reason,
            code = "VERIFY_FAILED",
            textResId = R.string.upgrade_diag_reason_verify_failed,
            recoverablePaused = false,
            showRawCode = false
        )
        // This is the only branch through which recoverablePaused can become true.
        STATUS_PAUSED -> describePausedReason(reason)
        // A failed download's reason may be either an ERROR_ constant or an HTTP status number,
        // and describeFailedReason handles both kinds.
        STATUS_FAILED -> describeFailedReason(reason)
        else -> {
            // This branch is reached for PENDING, RUNNING, SUCCESSFUL and any unrecognized status.
            // No table lookup happens here, so SUCCESSFUL with reason 1000 gives RAW_REASON rather
            // than ERROR_UNKNOWN.
            if (reason == null) {
                ReasonInfo(
                    rawReason = null,
                    code = "NO_REASON",
                    textResId = R.string.upgrade_diag_reason_none,
                    recoverablePaused = false,
                    showRawCode = false
                )
            } else {
                // showRawCode asks the caller to display the number itself, since the generic raw
                // message cannot say what the value means.
                ReasonInfo(
                    rawReason = reason,
                    code = "RAW_REASON",
                    textResId = R.string.upgrade_diag_reason_raw,
                    recoverablePaused = false,
                    showRawCode = true
                )
            }
        }
    }

    /**
     * True when the (status, reason) tuple describes a recoverable paused
     * state.
     */
    fun isRecoverablePaused(status: Int, reason: Int?): Boolean =
        describeReason(status, reason).recoverablePaused

    /**
     * Only three of the four known pause reasons are flagged recoverable.
     * isRecoverablePaused(STATUS_PAUSED, 2) is true, while (STATUS_PAUSED, 4) and (STATUS_PAUSED,
     * 9) are false.
     */
    private fun describePausedReason(reason: Int?): ReasonInfo {
        // A paused download with no reason gets the same NO_REASON result as the catch-all branch
        // of describeReason, and it is not recoverable.
        if (reason == null) {
            return ReasonInfo(
                rawReason = null,
                code = "NO_REASON",
                textResId = R.string.upgrade_diag_reason_none,
                recoverablePaused = false,
                showRawCode = false
            )
        }
        return when (reason) {
            // Retry, network and Wi-Fi waits are the cases that set recoverablePaused. Adding a
            // new pause reason here needs an explicit choice for that flag, because the data class
            // defaults it to false.
            PAUSED_WAITING_TO_RETRY -> ReasonInfo(
                rawReason = reason,
                code = "PAUSED_WAITING_TO_RETRY",
                textResId = R.string.upgrade_diag_reason_paused_retry,
                recoverablePaused = true,
                showRawCode = false
            )
            PAUSED_WAITING_FOR_NETWORK -> ReasonInfo(
                rawReason = reason,
                code = "PAUSED_WAITING_FOR_NETWORK",
                textResId = R.string.upgrade_diag_reason_paused_network,
                recoverablePaused = true,
                showRawCode = false
            )
            PAUSED_QUEUED_FOR_WIFI -> ReasonInfo(
                rawReason = reason,
                code = "PAUSED_QUEUED_FOR_WIFI",
                textResId = R.string.upgrade_diag_reason_paused_wifi,
                recoverablePaused = true,
                showRawCode = false
            )
            // This reason is known, so it gets its own message and does not show the number. It is
            // still not recoverable, unlike the three cases above it.
            PAUSED_UNKNOWN -> ReasonInfo(
                rawReason = reason,
                code = "PAUSED_UNKNOWN",
                textResId = R.string.upgrade_diag_reason_paused_unknown,
                recoverablePaused = false,
                showRawCode = false
            )
            else -> ReasonInfo(
                rawReason = reason,
                code = "RAW_REASON",
                textResId = R.string.upgrade_diag_reason_raw,
                recoverablePaused = false,
                showRawCode = true
            )
        }
    }

    /**
     * The ERROR_ constants start at 1000 and the HTTP checks stop below 600, so both groups can
     * share one when without overlapping. Each exact ERROR_ match gets its own message with
     * showRawCode off.
     */
    private fun describeFailedReason(reason: Int?): ReasonInfo {
        if (reason == null) {
            // A missing reason here mirrors the paused table: NO_REASON with nothing to display.
            return ReasonInfo(
                rawReason = null,
                code = "NO_REASON",
                textResId = R.string.upgrade_diag_reason_none,
                recoverablePaused = false,
                showRawCode = false
            )
        }
        return when (reason) {
            ERROR_UNKNOWN -> ReasonInfo(
                rawReason = reason,
                code = "ERROR_UNKNOWN",
                textResId = R.string.upgrade_diag_reason_error_unknown,
                recoverablePaused = false,
                showRawCode = false
            )
            ERROR_FILE_ERROR -> ReasonInfo(
                rawReason = reason,
                code = "FILE_ERROR",
                textResId = R.string.upgrade_diag_reason_file_error,
                recoverablePaused = false,
                showRawCode = false
            )
            ERROR_UNHANDLED_HTTP_CODE -> ReasonInfo(
                rawReason = reason,
                code = "UNHANDLED_HTTP_CODE",
                textResId = R.string.upgrade_diag_reason_unhandled_http,
                recoverablePaused = false,
                showRawCode = false
            )
            ERROR_HTTP_DATA_ERROR -> ReasonInfo(
                rawReason = reason,
                code = "HTTP_DATA_ERROR",
                textResId = R.string.upgrade_diag_reason_http_data,
                recoverablePaused = false,
                showRawCode = false
            )
            ERROR_TOO_MANY_REDIRECTS -> ReasonInfo(
                rawReason = reason,
                code = "TOO_MANY_REDIRECTS",
                textResId = R.string.upgrade_diag_reason_too_many_redirects,
                recoverablePaused = false,
                showRawCode = false
            )
            ERROR_INSUFFICIENT_SPACE -> ReasonInfo(
                rawReason = reason,
                code = "INSUFFICIENT_SPACE",
                textResId = R.string.upgrade_diag_reason_insufficient_space,
                recoverablePaused = false,
                showRawCode = false
            )
            ERROR_DEVICE_NOT_FOUND -> ReasonInfo(
                rawReason = reason,
                code = "DEVICE_NOT_FOUND",
                textResId = R.string.upgrade_diag_reason_device_not_found,
                recoverablePaused = false,
                showRawCode = false
            )
            ERROR_CANNOT_RESUME -> ReasonInfo(
                rawReason = reason,
                code = "CANNOT_RESUME",
                textResId = R.string.upgrade_diag_reason_cannot_resume,
                recoverablePaused = false,
                showRawCode = false
            )
            ERROR_FILE_ALREADY_EXISTS -> ReasonInfo(
                rawReason = reason,
                code = "FILE_ALREADY_EXISTS",
                textResId = R.string.upgrade_diag_reason_file_exists,
                recoverablePaused = false,
                showRawCode = false
            )
            // The exact HTTP cases must stay above the range cases, because when takes the first
            // branch that matches. If the 4xx range came first, 401 would become HTTP_4XX and lose
            // its own message.
            HTTP_401 -> ReasonInfo(
                rawReason = reason,
                code = "HTTP_401",
                textResId = R.string.upgrade_diag_reason_http_401,
                recoverablePaused = false,
                showRawCode = false
            )
            HTTP_403 -> ReasonInfo(
                rawReason = reason,
                code = "HTTP_403",
                textResId = R.string.upgrade_diag_reason_http_403,
                recoverablePaused = false,
                showRawCode = false
            )
            HTTP_404 -> ReasonInfo(
                rawReason = reason,
                code = "HTTP_404",
                textResId = R.string.upgrade_diag_reason_http_404,
                recoverablePaused = false,
                showRawCode = false
            )
            // After 407, the remaining 4xx and 5xx values share one generic HTTP message and set
            // showRawCode, so a code such as 503 is shown. Anything else, such as 999 or 1003,
            // ends as UNKNOWN_FAILURE without the number.
            HTTP_407 -> ReasonInfo(
                rawReason = reason,
                code = "HTTP_407",
                textResId = R.string.upgrade_diag_reason_http_407,
                recoverablePaused = false,
                showRawCode = false
            )
            in HTTP_4XX_FIRST until HTTP_4XX_LAST_EXCLUSIVE -> ReasonInfo(
                rawReason = reason,
                code = "HTTP_4XX",
                textResId = R.string.upgrade_diag_reason_http_code,
                recoverablePaused = false,
                showRawCode = true
            )
            in HTTP_5XX_FIRST until HTTP_5XX_LAST_EXCLUSIVE -> ReasonInfo(
                rawReason = reason,
                code = "HTTP_5XX",
                textResId = R.string.upgrade_diag_reason_http_code,
                recoverablePaused = false,
                showRawCode = true
            )
            else -> ReasonInfo(
                rawReason = reason,
                code = "UNKNOWN_FAILURE",
                textResId = R.string.upgrade_diag_reason_failed_unknown,
                recoverablePaused = false,
                showRawCode = false
            )
        }
    }
}
