/*
 * Allows one query per device per 30-second window for the current owner and tracks at most 100
 * devices; an owner change resets it.
 */
package com.bravavio.aiows.android.box.device

internal class OtherPhoneHintQueryBudget {
    private var owner: String? = null
    private val queries = mutableMapOf<Int, Long>()

    @Synchronized
    fun acquire(owner: String, deviceId: Int, uptime: Long): Boolean {
        if (this.owner != owner) {
            queries.clear()
            this.owner = owner
        }
        // Expires stamps 30000 ms old or later than uptime, so a stamp taken at 5000 frees the
        // device at 35000.
        queries.entries.removeAll { (_, previous) -> uptime - previous >= WINDOW_MILLIS || uptime < previous }
        if (queries.containsKey(deviceId)) return false
        if (queries.size >= MAX_DEVICES) return false
        queries[deviceId] = uptime
        return true
    }

    private companion object {
        const val WINDOW_MILLIS = 30_000L
        const val MAX_DEVICES = 100
    }
}
