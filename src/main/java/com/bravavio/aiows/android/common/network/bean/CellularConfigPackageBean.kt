package com.bravavio.aiows.android.common.network.bean

import com.bravavio.aiows.android.common.utils.LogRedact

/**
 * Config package.
 * `device_token` is the secret field, so toString only shows it redacted
 * through LogRedact.
 *
 * 配置包。
 * `device_token` 是 secret 字段，toString 只输出经 LogRedact 脱敏后的值。
 */
class CellularConfigPackageBean(
    val api_base_url: String? = null,
    val device_token: String? = null,
    val upload_enabled: Boolean? = null,
    val config_version: Int? = null,
) {
    /**
     * Overridden by hand, not a data class, so device_token never appears raw; only the redacted
     * value from LogRedact.token is printed, and a new secret field needs the same treatment.
     */
    override fun toString(): String {
        return "CellularConfigPackage(" +
                "api_base_url=$api_base_url, " +
                "upload_enabled=$upload_enabled, " +
                "config_version=$config_version, " +
                "device_token=${LogRedact.token(device_token)})"
    }
}
