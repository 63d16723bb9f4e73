/*
 * Carries a single optional card id, which is null unless given.
 */
package com.bravavio.aiows.android.common.network.bean

data class DeleteCardRequest(
    val card_id: String? = null
)
