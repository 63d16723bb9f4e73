/*
 * Response envelope pairing a success flag and optional message with nullable identity data.
 */
package com.bravavio.aiows.android.common.network.bean

data class IdentitiesResponse(
    val success: Boolean,
    val message: String? = null,
    val data: IdentitiesData? = null,
)
