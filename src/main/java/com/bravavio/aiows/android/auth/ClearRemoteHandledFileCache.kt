/*
 * Clears RemoteHandledFileCache by calling its clear method; unlike most neighbors, no Context is
 * needed.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.box.filesync.RemoteHandledFileCache

internal suspend fun clearRemoteHandledFileCache() {
    RemoteHandledFileCache.clear()
}
