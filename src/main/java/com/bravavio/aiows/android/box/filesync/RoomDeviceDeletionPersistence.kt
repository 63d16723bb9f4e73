/*
 * Keeps deletion tasks and import proofs in Room, each as a Gson JSON payload stored beside
 * indexed columns, and checks on every read that the decoded payload agrees with those columns.
 * Tasks are saved in one transaction: a task is inserted when its id is new and updated in place
 * otherwise. Proof lookups prefer the newest proof for a device file, but fall back to original
 * proofs (those with no sourceProofId) when the newest one is derived. originalIndexMatchesNow
 * queries the card and proof tables directly to confirm that a ledger row still points at the
 * proof's file.
 */
package com.bravavio.aiows.android.box.filesync

import androidx.room.withTransaction
import com.google.gson.Gson
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.dao.DeviceDeletionDao
import com.bravavio.aiows.android.db.entity.DeviceDeletionTaskEntity
import com.bravavio.aiows.android.db.entity.DeviceImportProofEntity
import java.io.File

internal class RoomDeviceDeletionPersistence(
    private val database: HeraLedgerDatabase,
) : DeviceDeletionPersistence {
    private val dao: DeviceDeletionDao = database.deviceDeletionDao()
    private val gson = Gson()

    override suspend fun read(ownerFingerprint: String): List<DeviceDeletionTask> {
        return dao.tasks(ownerFingerprint).map { entity ->
            val task = gson.fromJson(entity.payload, DeviceDeletionTask::class.java)
            // activeSlot is 1 when the phase occupies the file and null otherwise, and the stored
            // column must follow the same rule. One mismatched row throws IllegalStateException,
            // which fails the whole read rather than skipping that row.
            check(
                task.isValid() &&
                    task.id == entity.taskId &&
                    task.ownerFingerprint == entity.ownerFingerprint &&
                    task.target.deviceType.apiValue == entity.deviceType &&
                    task.target.deviceFileKey == entity.deviceFileKey &&
                    (if (task.phase.occupiesFile) 1 else null) == entity.activeSlot,
            ) { "invalid persisted deletion task" }
            task
        }
    }

    override suspend fun save(tasks: List<DeviceDeletionTask>) {
        // Running inside the transaction means a failed check on any task rolls back the inserts
        // and updates already made for earlier tasks in the list.
        database.withTransaction {
            tasks.forEach { task ->
                check(task.isValid()) { "invalid deletion task" }
                val entity = DeviceDeletionTaskEntity(
                    taskId = task.id,
                    ownerFingerprint = task.ownerFingerprint,
                    deviceType = requireNotNull(task.target.deviceType.apiValue),
                    deviceFileKey = task.target.deviceFileKey,
                    activeSlot = if (task.phase.occupiesFile) 1 else null,
                    payload = gson.toJson(task),
                )
                // The lookup by id decides between insert and update, so saving the same task
                // twice updates its row instead of duplicating it.
                val existing = dao.task(task.id)
                if (existing == null) {
                    dao.insert(entity)
                } else {
                    // Owner, device type and file key form a task's identity and may not change
                    // across saves. Only activeSlot and payload are rewritten.
                    check(
                        existing.ownerFingerprint == entity.ownerFingerprint &&
                            existing.deviceType == entity.deviceType &&
                            existing.deviceFileKey == entity.deviceFileKey,
                    ) { "deletion task identity changed" }
                    // The update must touch exactly one row. Any other count aborts the
                    // transaction.
                    check(dao.update(entity) == 1) { "deletion task update missing" }
                }
            }
        }
    }

    /**
     * Unlike save, this validates and inserts a single row without opening a transaction.
     */
    suspend fun saveProof(proof: DeviceImportProof) {
        check(proof.isValid()) { "invalid import proof" }
        dao.insertProof(
            DeviceImportProofEntity(
                proofId = proof.id,
                ownerFingerprint = proof.ownerFingerprint,
                deviceType = requireNotNull(proof.target.deviceType.apiValue),
                deviceFileKey = proof.target.deviceFileKey,
                committedAtMillis = proof.committedAtMillis,
                payload = gson.toJson(proof),
            ),
        )
    }

    suspend fun proof(id: String, owner: String): DeviceImportProof? {
        return dao.proof(id, owner)?.let(::decode)
    }

    suspend fun latestProof(owner: String, target: DeviceDeletionTarget): DeviceImportProof? {
        return latestProof(
            owner = owner,
            deviceType = requireNotNull(target.deviceType.apiValue),
            key = target.deviceFileKey,
        )
    }

    suspend fun latestProof(owner: String, deviceType: Int, key: String): DeviceImportProof? {
        // Example: the newest proof is derived, and the original proofs were committed at 100 and
        // 200, so the one at 200 is returned. With no original proofs at all, the result is null
        // even though a derived proof exists.
        val latestVisible = dao.latestProof(owner, deviceType, key)?.let(::decode) ?: return null
        if (latestVisible.sourceProofId == null) {
            return latestVisible
        }
        // The latest proof is derived from another one; fall back to the newest original proof.
        return sourceProofs(owner, deviceType, key)
            .maxByOrNull { it.committedAtMillis }
    }

    suspend fun originalProofForPath(
        owner: String,
        deviceType: Int,
        key: String,
        canonicalPath: String,
        verify: (DeviceImportProof) -> Boolean,
    ): DeviceImportProof? {
        // Fast path: the proof from latestProof is used if its localPath matches and verify
        // accepts it. Otherwise the original proofs with that path are tried newest first. An
        // original that failed here can be passed to verify again in the scan.
        latestProof(owner, deviceType, key)
            ?.takeIf { it.localPath == canonicalPath && verify(it) }
            ?.let { return it }
        return sourceProofs(owner, deviceType, key)
            .filter { it.localPath == canonicalPath }
            .sortedByDescending { it.committedAtMillis }
            .firstOrNull { proof ->
                verify(proof)
            }
    }

    /**
     * Loads every proof of the owner and filters in memory, so one undecodable row anywhere
     * throws, even for an unrelated file.
     */
    private suspend fun sourceProofs(
        owner: String,
        deviceType: Int,
        key: String,
    ): List<DeviceImportProof> =
        dao.proofs(owner).map(::decode).filter { proof ->
            proof.sourceProofId == null &&
                proof.target.deviceType.apiValue == deviceType &&
                proof.target.deviceFileKey == key
        }

    /**
     * runCatching turns any exception, including SQL errors and decode check failures, into false.
     */
    internal fun originalIndexMatchesNow(
        ledgerId: Long,
        proof: DeviceImportProof,
    ): Boolean = runCatching {
        val readableDatabase = database.openHelper.readableDatabase
        readableDatabase.query(
            "SELECT ownerFingerprint,sourceDeviceType,deviceFileKey,deviceMac,deviceDir,recordingId,audioFilePath FROM card WHERE id=?",
            arrayOf(ledgerId),
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.getString(0) != proof.ownerFingerprint || cursor.isNull(1)) {
                return@use false
            }
            // The MAC is compared ignoring case. The stored audio path is canonicalized before it
            // is compared with proof.localPath, and a null path fails.
            val logicalOwnerMatches = cursor.getInt(1) == proof.target.deviceType.apiValue &&
                cursor.getString(2) == proof.target.deviceFileKey &&
                cursor.getString(3).equals(proof.target.deviceMac, ignoreCase = true) &&
                cursor.getString(4) == proof.target.directory &&
                cursor.getString(5) == SyncedDeviceFileStore.recordingId(proof.target.wireName) &&
                !cursor.isNull(6) &&
                File(cursor.getString(6)).canonicalPath == proof.localPath
            if (!logicalOwnerMatches) {
                return@use false
            }
            // The proof row is read again and must decode to a value equal to the given proof, so
            // a removed or rewritten proof makes the result false.
            readableDatabase.query(
                "SELECT proofId,ownerFingerprint,deviceType,deviceFileKey,committedAtMillis,payload FROM device_import_proof WHERE proofId=? AND ownerFingerprint=?",
                arrayOf(proof.id, proof.ownerFingerprint),
            ).use { proofCursor ->
                proofCursor.moveToFirst() && decode(
                    DeviceImportProofEntity(
                        proofId = proofCursor.getString(0),
                        ownerFingerprint = proofCursor.getString(1),
                        deviceType = proofCursor.getInt(2),
                        deviceFileKey = proofCursor.getString(3),
                        committedAtMillis = proofCursor.getLong(4),
                        payload = proofCursor.getString(5),
                    ),
                ) == proof
            }
        }
    }.getOrDefault(false)

    suspend fun proofs(owner: String): List<DeviceImportProof> {
        return dao.proofs(owner).map(::decode)
    }

    suspend fun proofsForFile(owner: String, deviceType: Int, key: String): List<DeviceImportProof> {
        return dao.proofsForFile(owner, deviceType, key).map(::decode)
    }

    /**
     * The callback runs inside the transaction. If it returns false, the check throws, the
     * transaction rolls back and the proof row stays.
     */
    suspend fun removeRedundantProof(proof: DeviceImportProof, removeVerifiedDuplicate: () -> Boolean) {
        database.withTransaction {
            check(removeVerifiedDuplicate()) { "duplicate copy retained" }
            dao.removeRedundantProof(proof.ownerFingerprint, proof.id)
        }
    }

    /**
     * Every column copy must match the decoded payload, including committedAtMillis, which
     * latestProof and originalProofForPath use for ordering.
     */
    private fun decode(entity: DeviceImportProofEntity): DeviceImportProof {
        val proof = gson.fromJson(entity.payload, DeviceImportProof::class.java)
        check(
            proof.isValid() &&
                proof.id == entity.proofId &&
                proof.ownerFingerprint == entity.ownerFingerprint &&
                proof.target.deviceType.apiValue == entity.deviceType &&
                proof.target.deviceFileKey == entity.deviceFileKey &&
                proof.committedAtMillis == entity.committedAtMillis,
        ) { "invalid persisted import proof" }
        return proof
    }
}
