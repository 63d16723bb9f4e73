/*
 * Rebuilds a cached manual MR20 file selection against a freshly read device catalog and returns
 * null whenever the two cannot be matched exactly. Files are matched by directory plus name. The
 * refreshed selection keeps the cached order, takes each file's fresh time and size, and carries
 * the fresh snapshot's scope.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

/**
 * A missing catalog size becomes 0, and the duration is widened to Long seconds.
 */
fun cachedMr20SelectionFile(file: DeviceFileSyncManager.DeviceFile): DeviceCatalogFile =
    DeviceCatalogFile(
        directory = file.dir,
        name = file.fileName,
        timeSeconds = file.duration.toLong(),
        sizeBytes = file.catalogSizeBytes ?: 0L,
    )

fun refreshMr20ManualSelection(
    cachedSelection: Mr20CatalogSelection,
    freshSnapshot: DeviceCatalogSnapshot,
): Mr20CatalogSelection? {
    // Both sides need the same account, the MR20 type, the same MAC ignoring case and the same
    // session epoch, and the cache must be non-empty.
    if (
        cachedSelection.scope.accountEpoch != freshSnapshot.scope.accountEpoch ||
        cachedSelection.scope.device.type != DeviceType.MR20 ||
        freshSnapshot.scope.device.type != DeviceType.MR20 ||
        !cachedSelection.scope.device.mac.equals(freshSnapshot.scope.device.mac, ignoreCase = true) ||
        cachedSelection.scope.sessionEpoch != freshSnapshot.scope.sessionEpoch ||
        cachedSelection.files.isEmpty()
    ) {
        return null
    }

    val cachedKeys = cachedSelection.files.map { it.catalogKey() }
    if (cachedKeys.distinct().size != cachedKeys.size) {
        return null
    }

    val cachedDirectories = cachedSelection.files.map { it.directory }.distinct().toSet()
    val freshDirectories = freshSnapshot.directories.map { it.name }
    // Fresh directory names must be unique and match the cached set exactly. A cache drawn from A
    // alone fails against a fresh A and B.
    if (freshDirectories.distinct().size != freshDirectories.size || freshDirectories.toSet() != cachedDirectories) {
        return null
    }

    val freshFiles = freshSnapshot.directories.flatMap { it.files }
    val freshByKey = freshFiles.associateBy { it.catalogKey() }
    // associateBy keeps the last of any duplicates, so a size difference reveals duplicate keys in
    // the fresh catalog.
    if (freshByKey.size != freshFiles.size) {
        return null
    }

    val refreshed = cachedKeys.map { key ->
        val file = freshByKey[key] ?: return null
        // Time must fit a non-negative signed 32-bit value (0 to 2147483647), and size must be
        // non-negative.
        if (file.timeSeconds !in 0L until (1L shl 31) || file.sizeBytes < 0L) {
            return null
        }
        file
    }
    return Mr20CatalogSelection(freshSnapshot.scope, refreshed)
}

/**
 * The NUL separator keeps pairs distinct, so directory "a" with name "bc" and directory "ab" with
 * name "c" yield different keys.
 */
private fun DeviceCatalogFile.catalogKey(): String = "$directory\u0000$name"
