/*
 * Gson-mapped firmware check result: an update flag plus optional latest release.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class FirmwareCheckResponse(
    @SerializedName("has_update")
    val hasUpdate: Boolean = false,
    val latest: FirmwareLatest? = null,
)
