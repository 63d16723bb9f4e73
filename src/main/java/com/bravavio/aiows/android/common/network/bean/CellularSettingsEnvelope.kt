package com.bravavio.aiows.android.common.network.bean

import com.bravavio.aiows.android.common.network.ResultEnvelope

/**
 * Response envelope for settings-shaped payloads.
 *
 * settings 形负载的响应封装。
 *
 * 属性 / Properties:
 * - success - 是否成功 / whether the request succeeded.
 * - data - settings 数据，可为空 / settings data, may be absent.
 * - error - 错误信息，可为空 / error details, may be absent.
 *
 * toString - data 交 CellularSettingsData.toString，再由其委托敏感字段
 * 的 toString，敏感值不出现在日志 / data is handled by
 * CellularSettingsData.toString, where sensitive fields are delegated again,
 * so sensitive values do not appear in logs.
 *
 * @see CellularSettingsData
 */
data class CellularSettingsEnvelope(
    override val success: Boolean = false,
    override val data: CellularSettingsData? = null,
    override val error: CellularApiError? = null,
): ResultEnvelope<CellularSettingsData>
