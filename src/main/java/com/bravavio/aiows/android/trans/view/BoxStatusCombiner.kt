/*
 * Merges a possibly null card with the online flag into a non-null pair for rendering.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal class BoxStatusCombiner(
    private val activity: AudioPlayV3Activity,
    private val initialCard: CardFileInfoEntity,
) : suspend (CardFileInfoEntity?, Boolean) -> Pair<CardFileInfoEntity, Boolean> {
    /**
     * The fallback order is the fresh card, then the activity's last stored card, then the
     * starting card; a null from a failed read keeps the last shown card.
     */
    override suspend fun invoke(boxCard: CardFileInfoEntity?, online: Boolean): Pair<CardFileInfoEntity, Boolean> =
        (boxCard ?: activity.boxCard ?: initialCard) to online
}
