/*
 * Turns a nullable cellular upload snapshot, a local block flag and an optional device error code
 * into string resource ids and flags for the device page. `of` builds the whole Model in one pass:
 * it derives service availability once and reuses it for the switch and the service notice. The
 * two message functions each map a single error code to text. Nothing is stored between calls, so
 * the result depends only on the arguments.
 */
package com.bravavio.aiows.android.box.device.cellular

import com.bravavio.aiows.android.R

/**
 * 开关/状态/错误的呈现决策。
 */
object CellularUploadPresentation {

    data class Model(
        /** 开关当前呈现态。 */
        val switchChecked: Boolean,
        /** 开关能否操作。 */
        val switchEnabled: Boolean,
        /** 状态行。 */
        val statusTitleRes: Int,
        /** 状态的补充说明；`null` 表示无需说明。 */
        val statusDetailRes: Int?,
        /** 服务端运行态不可用时的顶部 notice。 */
        val serviceNoticeRes: Int?,
        /** 设备需要配置窗口（窗口已关闭）时的顶部 notice。 */
        val deviceNoticeRes: Int?,
        /** 是否显示「重试下发」动作。 */
        val showRetryDelivery: Boolean
    )

    /**
     * @param deviceErrorCode 设备端最近一次的错误码；需要配置窗口时亮设备 notice，`null` 不亮。
     */
    fun of(state: CellularUploadState?, serviceBlocked: Boolean, deviceErrorCode: String? = null): Model {
        // 本地拦截或服务端声明不可用，都视为功能不可用
        val serviceUnavailable = serviceBlocked || state?.serviceAvailable == false
        /**
         * The switch is disabled when there is no snapshot. While the service is unavailable it
         * stays usable only if upload is already on, so the user can still turn it off: blocked
         * with uploadEnabled=true gives enabled=true, and blocked with uploadEnabled=false gives
         * enabled=false.
         */
        return Model(
            switchChecked = state?.uploadEnabled == true,
            switchEnabled = state != null && (!serviceUnavailable || state.uploadEnabled),
            statusTitleRes = statusTitleRes(state?.syncState),
            statusDetailRes =
                when (state?.syncState) {
                    CellularSyncState.DISABLING -> R.string.device_cellular_status_disabling_detail
                    CellularSyncState.FAILED -> R.string.device_cellular_status_failed_detail
                    else -> null
                },
            serviceNoticeRes =
                if (serviceUnavailable) R.string.device_cellular_unavailable_notice else null,
            deviceNoticeRes =
                if (deviceErrorCode != null && CellularCpwErrors.needsConfigWindow(deviceErrorCode)) {
                    // This notice appears only when a code is given and
                    // CellularCpwErrors.needsConfigWindow accepts it; a null code never shows it.
                    R.string.device_cellular_window_closed_notice
                } else {
                    null
                },
            showRetryDelivery =
                when (state?.syncState) {
                    // Retry is offered while enabling is pending or after a failure; a null
                    // snapshot or any other state hides it.
                    CellularSyncState.FAILED, CellularSyncState.ENABLING -> true
                    else -> false
                }
        )
    }

    private fun statusTitleRes(syncState: CellularSyncState?): Int =
        when (syncState) {
            // This when has no else branch, so each new CellularSyncState value must be mapped
            // here or the code will not compile; a missing snapshot shares the unknown title.
            null, CellularSyncState.UNKNOWN -> R.string.device_cellular_status_unknown
            CellularSyncState.OFF -> R.string.device_cellular_status_off
            CellularSyncState.ENABLING -> R.string.device_cellular_status_enabling
            CellularSyncState.ON -> R.string.device_cellular_status_on
            CellularSyncState.DISABLING -> R.string.device_cellular_status_disabling
            CellularSyncState.FAILED -> R.string.device_cellular_status_failed
        }

    /**
     * 设备拒绝码的用户文案。
     */
    fun deviceRejectionMessageRes(code: String): Int =
        when {
            // This reuses the window-closed notice text, so a rejection and the top notice read
            // the same; any other code falls back to the failed detail.
            CellularCpwErrors.needsConfigWindow(code) -> R.string.device_cellular_window_closed_notice
            else -> R.string.device_cellular_status_failed_detail
        }

    /**
     * 一次交互失败的错误文案。
     */
    fun errorMessageRes(code: String?): Int =
        when {
            // Exact matches are tried first, so "network/timeout" gets the timeout text before the
            // broader "network" prefix can claim it; a null code skips every branch and gets the
            // generic text.
            code == "ble_pairing_incomplete" -> R.string.cellular_pairing_failed
            code == "DEVICE_CELLULAR_UNAVAILABLE" -> R.string.device_cellular_error_unavailable
            code == "DEVICE_CELLULAR_NOT_SUPPORTED" -> R.string.device_cellular_error_not_supported
            code == "DEVICE_NOT_FOUND" -> R.string.device_cellular_error_not_found
            code == "device/unreachable" -> R.string.device_cellular_error_device_unreachable
            code == "network/timeout" -> R.string.error_timeout
            code?.startsWith("network") == true -> R.string.error_network
            // "http/503" parses to 503, which is in range, so it gets the 503 text. "http/404" and
            // "http/abc" (parsed as null) are out of range and fall to generic.
            code?.startsWith("http/") == true &&
                code.removePrefix("http/").toIntOrNull() in 500..599 -> R.string.error_503_unavailable
            else -> R.string.device_cellular_error_generic
        }
}
