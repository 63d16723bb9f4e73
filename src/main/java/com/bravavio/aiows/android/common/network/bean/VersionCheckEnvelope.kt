package com.bravavio.aiows.android.common.network.bean

/** Top-level `{ "success": bool, "data": { ... } }` envelope of the version check. */
data class VersionCheckEnvelope(
    val success: Boolean = false,
    val data: VersionCheckResponse? = null,
)
