/*
 * Defines a Room table row for one cached text card, linked to a recording and session.
 */
package com.bravavio.aiows.android.trans.database

import androidx.room.Entity

/**
 * 缓存的文本卡片
 */
@Entity(
    tableName = "cached_cards",
    primaryKeys = ["id"]
)
/**
 * The primary key is id alone, and content is stored both as preview and full text.
 */
data class CachedCard(
    val id: String,
    val recordingId: String,
    val sessionId: String,
    val index: Int,
    val speaker: String?,
    val speakerName: String?,
    val contentPreview: String?,
    val contentFull: String?,
    val beginTime: Long?,
    val time: Long?,
    val isFinal: Boolean?
)
