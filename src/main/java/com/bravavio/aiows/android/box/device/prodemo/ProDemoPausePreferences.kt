/*
 * Stores a paused flag per owner and device through the injected read and write functions, keyed
 * by the owner id plus a SHA-256 hash of the normalised MAC. When no key can be built, paused
 * returns false and set returns false without calling write. blocks lets a caller skip
 * auto-started syncs while paused.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.filesync.SyncStartOrigin
import java.security.MessageDigest
import java.util.Locale

internal class ProDemoPausePreferences(
    private val read: (String) -> Boolean,
    private val write: (String, Boolean) -> Boolean,
) {
    fun paused(owner: String?, mac: String?): Boolean = key(owner, mac)?.let(read) == true

    fun set(owner: String?, mac: String?, paused: Boolean): Boolean =
        key(owner, mac)?.let { write(it, paused) } == true

    companion object {
        /**
         * Only AUTO starts are blocked; other origins proceed even when paused.
         */
        fun blocks(origin: SyncStartOrigin, paused: Boolean): Boolean =
            origin == SyncStartOrigin.AUTO && paused

        fun key(owner: String?, mac: String?): String? {
            if (owner?.matches(Regex("[0-9a-f]{16}")) != true || mac == null) return null
            // Example: " aa:bb-cc:dd:ee:ff " becomes "AABBCCDDEEFF"; the owner must be 16
            // lowercase hex digits, and the key is the owner, an underscore and 64 hex digits.
            val normalized = mac.trim().replace(":", "").replace("-", "").uppercase(Locale.ROOT)
            if (!normalized.matches(Regex("[0-9A-F]{12}"))) return null
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(normalized.toByteArray())
                .joinToString("") { "%02x".format(it) }
            return "$owner" + '_' + digest
        }
    }
}
