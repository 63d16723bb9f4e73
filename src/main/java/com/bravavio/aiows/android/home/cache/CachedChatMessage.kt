/*
 * Room row for one cached chat message, keyed by messageId together with channel_id, so one
 * message id can be stored once in each channel.
 */
package com.bravavio.aiows.android.home.cache

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "cached_chat_messages",
    primaryKeys = ["messageId", "channel_id"],
)
data class CachedChatMessage(
    val messageId: String,
    @ColumnInfo(name = "content_json") val contentJson: String,
    @ColumnInfo(name = "channel_id") val channelId: String,
    val timestamp: Long
)
