/*
 * Wraps a success flag that defaults to false, with optional CardPurgeData and Error.
 */
package com.bravavio.aiows.android.common.network.bean

data class CardPurgeResponse(
    val success: Boolean = false,
    val data: CardPurgeData? = null,
    val error: Error? = null
)
