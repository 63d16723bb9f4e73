/*
 * Turns an MR20 catalog snapshot into per-directory file lists and a key-to-file index, and
 * discards the whole snapshot if any entry is invalid. map does the validation.
 * mapDirectoryListing and mapDirectories add their own preconditions before calling it: no files
 * at all, or a matching session scope and exact directory list. The persist methods go through
 * those checks and then write to DeviceFileCatalogSnapshotStore. persistDirectories also reports
 * the observation to Mr20SessionStore and calls Mr20CloudContinuation only if that report succeeds
 * and the captured account generation equals the snapshot's account epoch.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.utils.DateFormatter

/**
 * Converts an MR20 catalog snapshot into sync facts, rejecting the whole snapshot
 * when any directory or file entry fails validation.
 */
object Mr20CatalogFactsAdapter {
    /**
     * Both maps are LinkedHashMaps filled while walking the snapshot's directories, so they keep
     * the snapshot's order; the keys come from SyncedDeviceFileStore.buildKey.
     */
    data class CompleteFacts(
        val directories: List<String>,
        val filesByDirectory: Map<String, List<DeviceFileSyncManager.DeviceFile>>,
        val catalogFilesByKey: Map<String, DeviceCatalogFile>,
    )

    data class DirectoryListingFacts(
        val scope: Mr20CatalogScope,
        val directories: List<String>,
    )

    /**
     * Returns null for a non-MR20 device, a blank MAC, an unusable or repeated directory name, or
     * any file that fails a check; for example, directories ["a", "a"] give 1 distinct name
     * against 2 and are rejected.
     */
    fun map(snapshot: DeviceCatalogSnapshot): CompleteFacts? {
        if (snapshot.scope.device.type != DeviceType.MR20) return null
        val mac = snapshot.scope.device.mac.takeIf(String::isNotBlank) ?: return null
        val directories = snapshot.directories.map(DeviceCatalogDirectory::name)
        if (directories.any { !it.isUsableProtocolSegment() } || directories.distinct().size != directories.size) return null

        val filesByDirectory = LinkedHashMap<String, List<DeviceFileSyncManager.DeviceFile>>(directories.size)
        val catalogByKey = LinkedHashMap<String, DeviceCatalogFile>()
        snapshot.directories.forEach { directory ->
            val names = directory.files.map(DeviceCatalogFile::name)
            // Because forEach and map are inline, this return and the ones below exit map itself,
            // not just the lambda.
            if (names.distinct().size != names.size) return null
            filesByDirectory[directory.name] = directory.files.map { file ->
                val timestampMs = if (file.directory != directory.name || !file.name.isUsableProtocolSegment()) {
                    null
                } else {
                    DateFormatter.parseFileNameToEpochMs(file.name)
                }
                val timestampSeconds = file.timeSeconds
                if (
                    file.directory != directory.name ||
                    !file.name.isUsableProtocolSegment() ||
                    timestampMs == null ||
                    timestampSeconds !in 0L..Int.MAX_VALUE.toLong() ||
                    file.sizeBytes < 0L
                ) {
                    return null
                }
                val key = SyncedDeviceFileStore.buildKey(mac, file.directory, file.name)
                // put returns the previous mapping, so any second file that produces the same key
                // rejects the snapshot.
                if (catalogByKey.put(key, file) != null) return null
                DeviceFileSyncManager.DeviceFile(
                    dir = file.directory,
                    fileName = file.name,
                    duration = file.timeSeconds.toInt(),
                    catalogSizeBytes = file.sizeBytes,
                )
            }
        }
        return CompleteFacts(directories, filesByDirectory, catalogByKey)
    }

    fun mapDirectoryListing(snapshot: DeviceCatalogSnapshot): DirectoryListingFacts? {
        // A directory listing must carry no files at all; after that it goes through the same full
        // validation.
        if (snapshot.directories.any { it.files.isNotEmpty() }) return null
        val facts = map(snapshot) ?: return null
        return DirectoryListingFacts(snapshot.scope, facts.directories)
    }

    /**
     * Persists a listing of directories without files as a complete enumeration.
     * Unlike [persistDirectories], it does not notify the cloud continuation.
     */
    suspend fun persistDirectoryListing(
        context: Context,
        snapshot: DeviceCatalogSnapshot,
    ): DirectoryListingFacts? {
        val facts = mapDirectoryListing(snapshot) ?: return null
        // map has already rejected a blank MAC, so the raw value is written unchanged.
        val mac = snapshot.scope.device.mac
        DeviceFileCatalogSnapshotStore.writeCompleteEnumeration(
            context = context,
            deviceMac = mac,
            dirs = facts.directories,
        )
        return facts
    }

    /**
     * Writes each directory's files to the catalog store, then records the observation
     * for the session owner and, when the owner's account epoch still matches the
     * snapshot, notifies the cloud continuation.
     */
    suspend fun persistDirectories(
        context: Context,
        snapshot: DeviceCatalogSnapshot,
        expectedScope: Mr20CatalogScope,
        expectedDirectories: List<String>,
    ): CompleteFacts? {
        val facts = mapDirectories(snapshot, expectedScope, expectedDirectories) ?: return null
        // One timestamp is shared by every directory write and by the observation, so they all
        // record the same sync time.
        val syncedAtMillis = System.currentTimeMillis()
        facts.filesByDirectory.forEach { (directory, files) ->
            DeviceFileCatalogSnapshotStore.writeCompleteDirectory(
                context = context,
                deviceMac = snapshot.scope.device.mac,
                dir = directory,
                files = files,
                now = syncedAtMillis,
            )
        }
        // Without a session owner, the catalog is still written, but no observation is recorded
        // and the continuation is not notified.
        val owner = Mr20SessionStore.owner(context)
        if (owner != null) {
            val observed = Mr20SessionStore.observeDirectory(
                context = context,
                owner = owner,
                mac = snapshot.scope.device.mac,
                files = snapshot.directories.flatMap(DeviceCatalogDirectory::files),
                observedAt = syncedAtMillis,
                scope = snapshot.scope,
                completeDirectories = facts.directories.toSet(),
            )
            if (observed) {
                val token = AccountEpochGates.get(context).capture(owner)
                // capture may yield null; a token whose generation differs from the snapshot's
                // account epoch skips the notification.
                if (token != null && token.generation == snapshot.scope.accountEpoch) {
                    Mr20CloudContinuation.onCatalogReady(context, token, snapshot.scope.device.mac)
                }
            }
        }
        return facts
    }

    fun mapDirectories(
        snapshot: DeviceCatalogSnapshot,
        expectedScope: Mr20CatalogScope,
        expectedDirectories: List<String>,
    ): CompleteFacts? {
        if (!sameSession(snapshot.scope, expectedScope)) return null
        val facts = map(snapshot) ?: return null
        // List equality depends on order, so ["b", "a"] against an expected ["a", "b"] returns
        // null.
        if (facts.directories != expectedDirectories) return null
        return facts
    }

    /**
     * Rejects blank names, ".", "..", forward and back slashes, and NUL, so a name can only ever
     * stand as a single path segment.
     */
    private fun String.isUsableProtocolSegment(): Boolean {
        return isNotBlank() &&
            this != "." &&
            this != ".." &&
            '/' !in this &&
            '\\' !in this &&
            '\u0000' !in this
    }

    /**
     * The MAC is compared ignoring case; the epochs and the device type must match exactly.
     */
    private fun sameSession(current: Mr20CatalogScope, expected: Mr20CatalogScope): Boolean {
        return current.accountEpoch == expected.accountEpoch &&
            current.device.type == expected.device.type &&
            current.device.mac.equals(expected.device.mac, ignoreCase = true) &&
            current.sessionEpoch == expected.sessionEpoch
    }
}
