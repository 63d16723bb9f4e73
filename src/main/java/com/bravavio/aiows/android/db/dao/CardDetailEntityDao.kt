/*
 * Room access to card_detail_table, which holds one JSON copy of a card per card_id. Reads match
 * on both card_id and user_id. The observe query emits again whenever the table changes.
 */
package com.bravavio.aiows.android.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bravavio.aiows.android.db.entity.CardDetailEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CardDetailEntityDao {

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insert(entity: CardDetailEntity)

	@Query("SELECT * FROM card_detail_table WHERE card_id = :cardId AND user_id = :uid")
	suspend fun queryByCardId(cardId: String, uid: String): CardDetailEntity?

	@Query("SELECT * FROM card_detail_table WHERE card_id = :cardId AND user_id = :uid")
	fun observeByCardId(cardId: String, uid: String): Flow<CardDetailEntity?>

	/**
	 * Unlike the reads, this deletes by card_id alone, whatever user_id the row has.
	 */
	@Query("DELETE FROM card_detail_table WHERE card_id = :cardId")
	suspend fun deleteByCardId(cardId: String)

	@Query("DELETE FROM card_detail_table")
	suspend fun deleteAll()
}
