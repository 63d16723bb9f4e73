/*
 * Version check result; has_update maps to hasUpdate, which defaults to false.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class VersionCheckResponse(
    @SerializedName("has_update") val hasUpdate: Boolean = false,
    val latest: LatestVersion? = null,
)
