/*
 * Keeps connection hints per device for one owner at a time, so an earlier hint can be reused
 * while it is still usable. A change of owner in either reuse or remember wipes every entry first,
 * and connected drops one device's entry.
 */
package com.bravavio.aiows.android.box.device

internal class OtherPhoneHintCache {
    private var owner: String? = null
    private val cached = mutableMapOf<Int, Entry>()

    @Synchronized
    fun reuse(owner: String, deviceId: Int, uptime: Long): Entry? {
        if (this.owner != owner) {
            cached.clear()
            this.owner = owner
        }
        val entry = cached[deviceId]
        return if (
            entry == null ||
            !entry.hint.isUsable(deviceId, uptime - entry.requestedAt)
        ) {
            null
        } else entry
    }

    @Synchronized
    fun remember(entry: Entry, stillUnreachable: () -> Boolean) {
        if (!stillUnreachable()) return
        if (this.owner != entry.owner) {
            cached.clear()
            this.owner = entry.owner
        }
        // Before storing, evicts entries older than the new one that are no longer usable at its
        // request time; entries newer than the new one are kept.
        cached.entries.removeAll { (deviceId, cachedEntry) ->
            entry.requestedAt >= cachedEntry.requestedAt &&
                !cachedEntry.hint.isUsable(
                    deviceId,
                    entry.requestedAt - cachedEntry.requestedAt,
                )
        }
        // At 100 devices, only an existing key may be replaced.
        if (cached.size < MAX_CACHED_DEVICES || cached.containsKey(entry.hint.deviceId)) {
            cached[entry.hint.deviceId] = entry
        }
    }

    @Synchronized
    fun connected(deviceId: Int) {
        cached.remove(deviceId)
    }

    data class Entry(
        val owner: String,
        val hint: OtherPhoneConnectionHint,
        val requestedAt: Long,
    )

    private companion object {
        const val MAX_CACHED_DEVICES = 100
    }
}
