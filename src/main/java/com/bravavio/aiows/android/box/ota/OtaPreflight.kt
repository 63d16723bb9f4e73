package com.bravavio.aiows.android.box.ota

/**
 * 升级前置判定（纯函数，不依赖 Android）。
 *
 * 包含：Wi-Fi 状态判定、同版本重烧判定、电量下限。
 */
object OtaPreflight {

    /** 预检电量下限，低于拒绝升级。 */
    const val MIN_BATTERY = 40

    /** MCU Wi-Fi sta 的判定结果：直接放行 / 需先关 Wi-Fi / 硬拒绝。 */
    enum class WifiGate { READY, NEED_CLOSE, REJECT }

    /** 把 MCU 上报的 Wi-Fi sta 值归类为一档判定结果。 */
    fun classifyWifiState(sta: Int): WifiGate = when (sta) {
        // Sta values 0 and 7 proceed as-is, 1 to 3 need Wi-Fi closed first, and any other value,
        // including negatives, is a hard reject.
        0, 7 -> WifiGate.READY
        // Adding a new sta code here or above changes its gate; unlisted codes otherwise fall
        // through to REJECT.
        1, 2, 3 -> WifiGate.NEED_CLOSE
        else -> WifiGate.REJECT
    }

    /**
     * 版本没变 = 纯重烧：目标版本非空，且与基线去除首尾空白后相同。
     */
    fun isSameVersionReflash(baseline: String, target: String?): Boolean =
        !target.isNullOrBlank() && baseline.trim() == target.trim()

    /**
     * 重刷诊断探测只允许发生在 debug、MR20 且用户当次显式开启的窗口内。
     */
    fun allowsSameVersionProbe(
        debugBuild: Boolean,
        mr20Probe: Boolean,
        requested: Boolean,
    ): Boolean = debugBuild && mr20Probe && requested

    /** 同版本重烧放行的最终判定：服务器显式放行 OR 诊断探测已放行。 */
    fun allowsSameVersionReflash(
        serverAuthorized: Boolean,
        debugProbeAuthorized: Boolean,
    ): Boolean = serverAuthorized || debugProbeAuthorized

    /** 电量是否达到升级下限（>= [MIN_BATTERY]）。 */
    fun batteryOk(level: Int): Boolean = level >= MIN_BATTERY
}
