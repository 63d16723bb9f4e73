/*
 * Envelope for the restore response; every field defaults to false or null when unset.
 */
package com.bravavio.aiows.android.common.network.bean

data class CardRestoreResponse(
    val success: Boolean = false,
    val data: CardRestoreData? = null,
    val error: com.bravavio.aiows.android.common.network.bean.Error? = null,
)
