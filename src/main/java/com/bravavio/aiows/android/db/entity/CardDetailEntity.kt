/*
 * Room row of card_detail_table, keyed by card_id, holding the card as JSON together with its
 * owner.
 */
package com.bravavio.aiows.android.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * updated_at defaults to the construction time in epoch milliseconds.
 */
@Entity(tableName = "card_detail_table")
data class CardDetailEntity(
	@PrimaryKey @ColumnInfo(name = "card_id") val card_id: String,
	@ColumnInfo(name = "card_json") val card_json: String,
	@ColumnInfo(name = "user_id") val user_id: String,
	@ColumnInfo(name = "updated_at") val updated_at: Long = System.currentTimeMillis()
)
