/*
 * Copies home list rows and gives each row a stable identity key for HomeSnapshotDiff. Card rows
 * get fresh copies of their card and file data, and every other row type passes through unchanged.
 */
package com.bravavio.aiows.android.home.adapter

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.bean.HomeCardTask

internal object HomeListSnapshot {
    /**
     * Only Card rows are rebuilt: cardVo and cardItem go through frozenForHome, and the file
     * entity gets its own copy.
     */
    fun freeze(rows: List<HomeCardTask>): List<HomeCardTask> = rows.map { row ->
        when (row) {
            is HomeCardTask.Card -> row.copy(
                cardVo = row.cardVo?.frozenForHome(),
                cardItem = row.cardItem?.frozenForHome(),
                cardFileInfoEntity = row.cardFileInfoEntity?.copy()
            )
            else -> row
        }
    }

    /**
     * Data-class copy is shallow, so payload, info, its audioRef, temp and links are each copied
     * here as well, while deeper objects stay shared.
     */
    private fun CardVo.frozenForHome(): CardVo = copy(
        payload = payload.copy(
            info = payload.info.copy(audioRef = payload.info.audioRef?.copy()),
            temp = payload.temp?.copy(),
            links = payload.links?.copy()
        )
    )

    /**
     * Keys are tried strongest first: a cloud card_id, then a local phone session, then a saved
     * file id, then the transient file fields, then row type plus position. A card that gains a
     * card_id switches from a local key to a cloud key, so the diff sees a removal and an insert.
     */
    fun key(row: HomeCardTask, index: Int): Any = when (row) {
        is HomeCardTask.Card -> row.cardVo
            ?.takeIf { it.card_id.isNotBlank() }
            ?.let { listOf("cloud", it.user_id, it.card_id) }
            ?: row.localPhoneHold?.let { listOf("local-phone", it.sessionId) }
            ?: row.cardFileInfoEntity?.let { file ->
                if (file.id != 0L) listOf("local", file.ownerFingerprint, file.id)
                else listOf(
                    "local-transient",
                    file.ownerFingerprint,
                    file.deviceFileKey,
                    file.sessionId,
                    file.deviceMac,
                    file.deviceDir,
                    file.fileName
                )
            }
            ?: listOf("temporary", row.type, index)

        is HomeCardTask.GroupHeader -> listOf("group", row.bucket)
        is HomeCardTask.EmptyState -> "empty"
        is HomeCardTask.Pagination -> "pagination"
        HomeCardTask.FooterNoMoreData -> "end"
        // Shimmer and footer keys depend on position, so such a row matches whichever row of the
        // same kind sits at the same index.
        HomeCardTask.ShimmerPlaceholder -> listOf("shimmer", index)
        is HomeCardTask.FooterCard -> listOf("footer", index)
    }
}
