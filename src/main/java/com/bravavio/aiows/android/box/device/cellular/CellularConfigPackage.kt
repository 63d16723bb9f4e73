/*
 * Turns a network bean into the API URL, token, upload flag and config version a cellular device
 * needs, and logs the token only through LogRedact.
 */
package com.bravavio.aiows.android.box.device.cellular

import com.bravavio.aiows.android.common.network.bean.CellularConfigPackageBean
import com.bravavio.aiows.android.common.utils.LogRedact

/**
 * Configuration package a newly-bound cellular device needs to join the upload path.
 */
class CellularConfigPackage(
    val apiBaseUrl: String,
    val deviceToken: String,
    val uploadEnabled: Boolean,
    val configVersion: Int
) {
    companion object {
        /**
         * Any missing field, or a blank URL or token, makes this return null instead of a partial
         * package.
         */
        fun from(bean: CellularConfigPackageBean?): CellularConfigPackage? {
            val base = bean?.api_base_url?.takeIf { it.isNotBlank() } ?: return null
            val token = bean.device_token?.takeIf { it.isNotBlank() } ?: return null
            return CellularConfigPackage(
                apiBaseUrl = base,
                deviceToken = token,
                uploadEnabled = bean.upload_enabled ?: return null,
                configVersion = bean.config_version ?: return null
            )
        }
    }

    override fun toString(): String =
        "CellularConfigPackage(apiBaseUrl=$apiBaseUrl, uploadEnabled=$uploadEnabled, " +
            "configVersion=$configVersion, deviceToken=${LogRedact.token(deviceToken)})"
}
