/*
 * Wraps a success flag with optional device import data or an error.
 */
package com.bravavio.aiows.android.common.network.bean

data class DeviceAutomaticImportResponse(
    val success: Boolean,
    val data: DeviceAutomaticImportData? = null,
    val error: ErrorResponse? = null
)
