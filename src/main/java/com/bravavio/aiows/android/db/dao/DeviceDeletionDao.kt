/*
 * Room access to three tables: deletion tasks, device import proofs, and links from device sources
 * to cards. Most lookups are scoped to an owner through user_id. Tasks come back oldest first and
 * proofs newest first.
 */
package com.bravavio.aiows.android.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.bravavio.aiows.android.db.entity.DeviceDeletionTaskEntity
import com.bravavio.aiows.android.db.entity.DeviceImportProofEntity
import com.bravavio.aiows.android.db.entity.DeviceSourceCardEntity

@Dao
interface DeviceDeletionDao {

	/**
	 * A row whose key is already present is replaced rather than rejected.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insert(task: DeviceDeletionTaskEntity)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insertProof(proof: DeviceImportProofEntity)

	/**
	 * Deletes only when both owner and proof_id match, so a proof with the same id under another
	 * user stays.
	 */
	@Query("DELETE FROM device_import_proof_table WHERE user_id = :owner AND proof_id = :id")
	suspend fun removeRedundantProof(owner: String, id: String)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun rememberCardSources(links: List<DeviceSourceCardEntity>)

	/**
	 * Room returns the number of rows matched by primary key, so 0 means the task row no longer
	 * exists.
	 */
	@Update
	suspend fun update(task: DeviceDeletionTaskEntity): Int

	@Query("SELECT * FROM device_deletion_task_table WHERE user_id = :owner ORDER BY created_at ASC")
	suspend fun tasks(owner: String): List<DeviceDeletionTaskEntity>

	/**
	 * Looks up by id alone, without the owner filter the list query uses.
	 */
	@Query("SELECT * FROM device_deletion_task_table WHERE id = :id")
	suspend fun task(id: String): DeviceDeletionTaskEntity?

	@Query("SELECT * FROM device_import_proof_table WHERE user_id = :owner ORDER BY created_at DESC")
	suspend fun proofs(owner: String): List<DeviceImportProofEntity>

	/**
	 * LIMIT 1 yields the first matching row, or null when there is none.
	 */
	@Query("SELECT * FROM device_import_proof_table WHERE proof_id = :id AND user_id = :owner LIMIT 1")
	suspend fun proof(id: String, owner: String): DeviceImportProofEntity?

	@Query(
		"SELECT * FROM device_import_proof_table WHERE user_id = :owner " +
			"AND device_type = :deviceType AND content_key = :key ORDER BY created_at DESC LIMIT 1"
	)
	/**
	 * Returns the newest proof for this owner, device type and content key, or null when there is
	 * none.
	 */
	suspend fun latestProof(owner: String, deviceType: Int, key: String): DeviceImportProofEntity?

	@Query(
		"SELECT * FROM device_import_proof_table WHERE user_id = :owner AND device_type = :deviceType " +
			"AND content_key = :key ORDER BY created_at DESC"
	)
	/**
	 * Returns the same rows as latestProof without the limit, so latestProof equals the first
	 * element here.
	 */
	suspend fun proofsForFile(owner: String, deviceType: Int, key: String): List<DeviceImportProofEntity>

	/**
	 * DISTINCT lists a card once even when it is linked to the same source several times.
	 */
	@Query("SELECT DISTINCT card_id FROM device_source_card_table WHERE user_id = :owner AND source_type = :type AND source_key = :key")
	suspend fun sourceCards(owner: String, type: Int, key: String): List<String>

	/**
	 * A card can have several link rows, and all of them are returned.
	 */
	@Query("SELECT * FROM device_source_card_table WHERE user_id = :owner AND card_id IN (:ids)")
	suspend fun cardSources(owner: String, ids: List<String>): List<DeviceSourceCardEntity>
}
