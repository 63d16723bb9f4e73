package com.bravavio.aiows.android.common.network.bean

/**
 * Cellular settings data.
 *
 * 属性 / Properties:
 * - state - 状态 / state.
 * - package - 配置包，可为空 / config package, may be absent.
 *
 * toString - state 交 CellularStateBean.toString、package 交
 * CellularConfigPackageBean.toString，配置包的 device_token 经 LogRedact
 * 脱敏 / state handled by CellularStateBean.toString, package handled by
 * CellularConfigPackageBean.toString, while device_token in the config package
 * is redacted through LogRedact.
 *
 * @see CellularStateBean
 * @see CellularConfigPackageBean
 */
data class CellularSettingsData(
    val state: CellularStateBean? = null,
    val `package`: CellularConfigPackageBean? = null,
)
