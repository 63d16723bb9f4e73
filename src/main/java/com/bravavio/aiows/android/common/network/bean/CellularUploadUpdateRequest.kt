/*
 * Request body with two required flags, upload_enabled and issue_package, and no defaults.
 */
package com.bravavio.aiows.android.common.network.bean

data class CellularUploadUpdateRequest(
    val upload_enabled: Boolean,
    val issue_package: Boolean,
)
