package com.bravavio.aiows.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * Persistence operations for [DeviceCatalogFileEntity], [DeviceCatalogDirectoryEntity],
 * [DeviceCatalogEnumerationEntity] and [DeviceCatalogRemoteStatusEntity]. The multi-statement
 * composites below are implemented once here and run inside a Room transaction.
 */
@Dao
abstract class DeviceCatalogDao {

    // region Snapshot metadata

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertDirectory(entity: DeviceCatalogDirectoryEntity)

    /**
     * The extra dir IS NOT NULL test means a null dir never matches, so files stored without a
     * directory survive every per-directory replace.
     */
    @Query("DELETE FROM catalog_file WHERE deviceMac = :mac AND dir = :dir AND dir IS NOT NULL")
    abstract suspend fun deleteFilesOfDirectory(mac: String, dir: String)

    /**
     * An empty dirs list expands to IN (), which matches nothing; evictDirectories returns before
     * reaching here in that case.
     */
    @Query("DELETE FROM catalog_file WHERE deviceMac = :mac AND dir IN (:dirs)")
    abstract suspend fun deleteFilesOfDirectories(mac: String, dirs: List<String>)

    @Query("DELETE FROM catalog_directory WHERE deviceMac = :mac AND dir IN (:dirs)")
    abstract suspend fun deleteDirectories(mac: String, dirs: List<String>)

    @Query("SELECT * FROM catalog_directory WHERE deviceMac = :mac")
    abstract suspend fun directories(mac: String): List<DeviceCatalogDirectoryEntity>

    // endregion

    // region Discovered files

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertFiles(entities: List<DeviceCatalogFileEntity>)

    @Query("SELECT * FROM catalog_file WHERE deviceMac = :mac")
    abstract suspend fun files(mac: String): List<DeviceCatalogFileEntity>

    // endregion

    // region Per-file remote statuses

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertRemoteStatuses(entities: List<DeviceCatalogRemoteStatusEntity>)

    @Query("SELECT * FROM catalog_remote_status WHERE deviceMac = :mac")
    abstract suspend fun remoteStatuses(mac: String): List<DeviceCatalogRemoteStatusEntity>

    // endregion

    // region Enumeration state

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertEnumeration(entity: DeviceCatalogEnumerationEntity)

    @Query("SELECT * FROM catalog_enumeration WHERE deviceMac = :mac")
    abstract suspend fun enumeration(mac: String): DeviceCatalogEnumerationEntity?

    // endregion

    /**
     * Hands the remote-status upsert to [commitIfCurrent], which decides whether to run it, and
     * returns its result.
     */
    open fun publishRemoteStates(
        entities: List<DeviceCatalogRemoteStatusEntity>,
        commitIfCurrent: (publish: () -> Unit) -> Boolean,
    ): Boolean = commitIfCurrent { upsertRemoteStatesNow(entities) }

    // region Clearing

    @Transaction
    @Query("DELETE FROM catalog_file")
    abstract suspend fun clearFiles()

    @Transaction
    @Query("DELETE FROM catalog_directory")
    abstract suspend fun clearDirectories()

    @Transaction
    @Query("DELETE FROM catalog_enumeration")
    abstract suspend fun clearEnumerations()

    @Transaction
    @Query("DELETE FROM catalog_remote_status")
    abstract suspend fun clearRemoteStatuses()

    // endregion

    // region Composites (each groups several statements)

    /**
     * A directory extract is authoritative for [dir]: every file previously recorded under it is
     * replaced by [files], and the directory's metadata row is upserted with the new file count.
     */
    @Transaction
    open suspend fun replaceDirectory(
        mac: String,
        dir: String,
        files: List<DeviceCatalogFileEntity>,
        scannedAt: Long,
    ) {
        // Deleting before the upsert drops files that vanished from the directory; REPLACE alone
        // would only overwrite rows whose keys reappear.
        deleteFilesOfDirectory(mac, dir)
        upsertFiles(files)
        // fileCount is files.size as passed in, so 12 entities give a count of 12 even if some
        // share a primary key and collapse into fewer rows.
        upsertDirectory(
            DeviceCatalogDirectoryEntity(
                deviceMac = mac,
                dir = dir,
                fileCount = files.size,
                scannedAt = scannedAt,
            ),
        )
    }

    /**
     * Drops the files and the directory metadata recorded for [dirs]; does nothing for an empty
     * list.
     */
    @Transaction
    open suspend fun evictDirectories(mac: String, dirs: List<String>) {
        // Returning early skips opening both deletes when there is nothing to evict.
        if (dirs.isEmpty()) return
        // Files go first so no directory's files outlive its metadata row, though the transaction
        // makes both visible together.
        deleteFilesOfDirectories(mac, dirs)
        deleteDirectories(mac, dirs)
    }

    @Transaction
    open suspend fun clearAll() {
        // All four tables are wiped in one transaction, so a reader sees either the full cache or
        // an empty one, never a mix.
        clearEnumerations()
        clearDirectories()
        clearFiles()
        clearRemoteStatuses()
    }

    // endregion

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun upsertRemoteStatesNow(entities: List<DeviceCatalogRemoteStatusEntity>)
}
