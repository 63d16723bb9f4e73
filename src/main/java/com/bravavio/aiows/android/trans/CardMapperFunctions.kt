/*
 * Prepares a CardVo for storage by filling a null user id, card id and creation timestamp, and a
 * missing payload or info block, with defaults. It then copies the card's title, processing-stage
 * and day-view values into the info block. sanitizeForEntity changes and returns the same
 * instance. It must run before stampLocalCacheMetadata on a card that may lack payload or info,
 * because that function dereferences both with !!.
 */
@file:JvmName("CardMapperKt")

package com.bravavio.aiows.android.trans

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import java.lang.reflect.Field

internal fun CardVo.sanitizeForEntity(fallbackUserId: String? = null): CardVo = apply {
    // A null fallbackUserId leaves user_id as an empty string, not null.
    if (user_id == null) user_id = fallbackUserId.orEmpty()
    if (card_id == null) card_id = ""
    if (created_at == null) {
        // created_at is written through reflection rather than a setter
        try {
            val field: Field = CardVo::class.java.getDeclaredField("created_at")
            field.isAccessible = true
            field.set(this, "")
        } catch (_: Throwable) {
            // Leave created_at unset if the field can't be written
        }
    }
    if (payload == null) {
        payload = Payload(
            info = InfoData(null),
        )
    } else {
        // Replaces only a missing info block, so the rest of an existing payload is kept.
        if (payload?.info == null) payload?.info = InfoData(null)
    }
    stampLocalCacheMetadata(this)
}

internal fun stampLocalCacheMetadata(card: CardVo) {
    card.payload!!.info!!.cachedTitleAutomatic = card.titleAutomatic
    card.payload!!.info!!.cachedProcessingStage = card.processingStage
    card.payload!!.info!!.cachedDayViewState = card.dayViewState
}
