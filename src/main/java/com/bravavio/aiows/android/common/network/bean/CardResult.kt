/*
 * Holds one card's identity, owner, type, title, payload and metadata.
 */
package com.bravavio.aiows.android.common.network.bean

data class CardResult(
    val card_id: String,
    val payload: CardPayload,
    val user_id: String,
    val metadata: CardMetadata,
    val card_type: String,
    val title: String,
)
