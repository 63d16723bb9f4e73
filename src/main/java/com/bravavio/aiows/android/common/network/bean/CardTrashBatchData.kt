/*
 * Carries per-card batch outcomes plus counts; missing fields read as empty or zero.
 */
package com.bravavio.aiows.android.common.network.bean

data class CardTrashBatchData(
    val results: List<CardTrashBatchItem> = emptyList(),
    val succeeded: Int = 0,
    val failed: Int = 0,
)
