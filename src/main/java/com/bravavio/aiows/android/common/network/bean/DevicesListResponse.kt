/*
 * Device list result: a success flag, optional data and an optional nested ErrorResponse.
 */
package com.bravavio.aiows.android.common.network.bean

data class DevicesListResponse(
    val success: Boolean,
    val data: DevicesListData? = null,
    val error: ErrorResponse? = null
)
