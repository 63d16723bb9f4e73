package com.bravavio.aiows.android.common.network

/**
 * 版本检测单次尝试的变体结果:信封的 `hasUpdate × latest × success × data`
 * 显式展开为下列 3 个变体。
 *
 * [Failed] 的 [reason] 说明失败原因。
 */
sealed interface UpdateCheckResult<out T> {
    /** `hasUpdate=true ∧ latest≠null ∧ 有下载字段` —— 有可用升级。 */
    data class Available<T>(val latest: T) : UpdateCheckResult<T>

    /** `hasUpdate=false` —— 已是最新。 */
    object UpToDate : UpdateCheckResult<Nothing>

    /** `success=false` / `has-update-but-download-url-unusable` / 载荷非法。 */
    data class Failed(val reason: String) : UpdateCheckResult<Nothing>
}
