package com.bravavio.aiows.android.home.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row in the local `conversations` table, keyed by the provider `channelId`.
 *
 * The optional presentation columns are cache metadata; [cardTitle] / [sourceType] / [deviceId] are
 * fallback hints only.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val channelId: String,
    val title: String,
    val cardId: String,
    val createdAt: Long,
    val updatedAt: Long,
    val lastPreview: String? = null,
    val deletedAt: Long? = null,
    val titleSource: String? = null,
    val lastMessageAt: String? = null,
    val cardTitle: String? = null,
    val sourceType: String? = null,
    val deviceId: Int? = null,
    val deviceName: String? = null,
    val deviceModel: String? = null,
) {
    /**
     * Any other value, including null or TITLE_SOURCE_AUTO, counts as not manual.
     */
    val isTitleManual: Boolean get() = titleSource == TITLE_SOURCE_MANUAL

    companion object {
        const val TITLE_SOURCE_MANUAL = "manual"
        const val TITLE_SOURCE_AUTO = "auto"
    }
}
