/*
 * Maps app and firmware version-check envelopes to an UpdateCheckResult. An unsuccessful envelope,
 * or one without data, fails with REASON_ENVELOPE_INVALID. Otherwise the shared resolve chooses
 * UpToDate, Available or Failed(REASON_UPDATE_UNUSABLE), reading the download URL through a getter
 * passed in for each type. resolveStoreApp skips the URL check, so any non-null latest counts as
 * available there.
 */
package com.bravavio.aiows.android.common.network

import com.bravavio.aiows.android.common.network.bean.FirmwareCheckEnvelope
import com.bravavio.aiows.android.common.network.bean.FirmwareLatest
import com.bravavio.aiows.android.common.network.bean.LatestVersion
import com.bravavio.aiows.android.common.network.bean.VersionCheckEnvelope

/**
 * 版本检测信封归因纯函数:把信封 (`hasUpdate × latest`) 映射为变体结果。**零 I/O**。
 *
 * 归因规则:
 * - `success=false` 或 `data=null` → [UpdateCheckResult.Failed](信封不可解析)
 * - `hasUpdate=true ∧ latest≠null ∧ 下载地址可用` → [UpdateCheckResult.Available]
 * - `hasUpdate=true ∧ latest≠null ∧ 下载地址不可用` → [UpdateCheckResult.Failed](下载地址不可用)
 * - `hasUpdate=true ∧ latest=null` → [UpdateCheckResult.Failed](有更新但无下载信息)
 * - `hasUpdate=false` → [UpdateCheckResult.UpToDate](含 `latest=null` 或残留 latest)
 */
object UpdateCheckResolver {
    /** App 与固件**共享**的"有更新但无可用下载地址"reason 字面量。 */
    const val REASON_UPDATE_UNUSABLE = "has-update-but-download-url-unusable"

    /** App 与固件**共享**的"信封不可解析"reason 字面量。 */
    const val REASON_ENVELOPE_INVALID = "envelope-invalid"

    /** App 信封归因:`downloadUrl <- latest.apkUrl`。 */
    fun resolveApp(env: VersionCheckEnvelope): UpdateCheckResult<LatestVersion> {
        // Both conditions are checked before resolve, so resolve only ever sees a non-null data.
        if (!env.success || env.data == null) return UpdateCheckResult.Failed(REASON_ENVELOPE_INVALID)
        return resolve(env.data.hasUpdate, env.data.latest) { it.apkUrl }
    }

    /** App 信封归因:有更新时不校验下载地址。 */
    fun resolveStoreApp(env: VersionCheckEnvelope): UpdateCheckResult<LatestVersion> {
        if (!env.success || env.data == null) return UpdateCheckResult.Failed(REASON_ENVELOPE_INVALID)
        if (!env.data.hasUpdate) return UpdateCheckResult.UpToDate
        // With hasUpdate=true and latest=null, this yields Failed(REASON_UPDATE_UNUSABLE),
        // matching the generic path.
        val latest = env.data.latest ?: return UpdateCheckResult.Failed(REASON_UPDATE_UNUSABLE)
        return UpdateCheckResult.Available(latest)
    }

    /** 固件信封归因:`downloadUrl <- latest.url`。 */
    fun resolveFirmware(env: FirmwareCheckEnvelope): UpdateCheckResult<FirmwareLatest> {
        if (!env.success || env.data == null) return UpdateCheckResult.Failed(REASON_ENVELOPE_INVALID)
        return resolve(env.data.hasUpdate, env.data.latest) { it.url }
    }

    /**
     * hasUpdate=false is tested first, so it yields UpToDate even when latest is null or has an
     * empty URL.
     */
    private fun <T> resolve(hasUpdate: Boolean, latest: T?, downloadUrlOf: (T) -> String): UpdateCheckResult<T> = when {
        !hasUpdate -> UpdateCheckResult.UpToDate

        // downloadUrlOf runs only on a non-null latest. A URL of "" or only whitespace, such as "
        // ", falls to Failed.
        latest != null && downloadUrlOf(latest).isNotBlank() -> UpdateCheckResult.Available(latest)

        else -> UpdateCheckResult.Failed(REASON_UPDATE_UNUSABLE)
    }
}
