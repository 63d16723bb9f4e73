package com.bravavio.aiows.android.box.filesync

/**
 * Splits device-file keys into chunks of at most [MAX_KEYS_PER_REQUEST] (or the given size, minimum 1).
 */
object DeviceFileStatusSharding {
    const val MAX_KEYS_PER_REQUEST = 200

    /**
     * An empty list gives no chunks, so no request is sent; a size of zero or below is raised to
     * 1. For 450 keys at the default size this gives chunks of 200, 200 and 50.
     */
    fun <T> shard(items: List<T>, size: Int = MAX_KEYS_PER_REQUEST): List<List<T>> {
        if (items.isEmpty()) return emptyList()
        return items.chunked(size.coerceAtLeast(1))
    }
}
