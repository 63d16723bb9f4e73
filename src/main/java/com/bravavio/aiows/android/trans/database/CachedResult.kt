/*
 * Defines a Room table row holding a cached recognition result for a recording.
 */
package com.bravavio.aiows.android.trans.database

import androidx.room.Entity

/**
 * 缓存的识别结果
 */
@Entity(
    tableName = "cached_results",
    primaryKeys = ["recordingId", "resultType"]  // 复合主键
)
/**
 * The key is recordingId plus resultType, so id does not make a row unique.
 */
data class CachedResult(
    val id: String,
    val recordingId: String,
    val sessionId: String,
    val resultType: String,
    val textPreview: String?,
    val textFull: String?,
    val actionItemsJson: String?,
    val itemCount: Int?,
    val hasShimmer: Boolean
)
