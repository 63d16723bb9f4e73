/*
 * Keeps a pending device id per user that survives restarts, plus two login generation counters
 * that show whether recovery after a login has finished. All values live in
 * ResumeDevicePointerStorage under keys built from the user id. beginLoginRecovery must run before
 * completeLoginRecovery for the same generation.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.SharedPreferences

/**
 * A locally durable write-ahead pointer for the account's device resume slot.
 */
internal class ResumeDevicePointerStore(private val storage: ResumeDevicePointerStorage) {

    fun loginGeneration(userId: String): Int = storage.getInt(loginKey(userId)) ?: 0

    /**
     * Both counters default to 0, so a new user is not pending; after one beginLoginRecovery they
     * read 1 and 0 until completion.
     */
    fun isLoginRecoveryPending(userId: String): Boolean =
        loginGeneration(userId) != (storage.getInt(completedLoginKey(userId)) ?: 0)

    /** Clears the pending pointer and starts a new login generation. */
    @Synchronized
    fun beginLoginRecovery(userId: String): Boolean {
        // If clearing fails the generation stays as it was; at Int.MAX_VALUE addExact throws
        // ArithmeticException instead of wrapping.
        if (!clearPending(userId)) return false
        val nextGeneration = Math.addExact(loginGeneration(userId), 1)
        return storage.putInt(loginKey(userId), nextGeneration)
    }

    /** Marks a login generation as recovered.  A stale generation is rejected. */
    @Synchronized
    fun completeLoginRecovery(
        userId: String,
        generation: Int = loginGeneration(userId),
    ): Boolean {
        // The default argument is read at call time; a caller holding generation 1 after another
        // begin moved it to 2 gets false.
        if (generation != loginGeneration(userId)) return false
        return storage.putInt(completedLoginKey(userId), generation)
    }

    private fun loginKey(userId: String): String = "login_${userId.length}_$userId"

    private fun completedLoginKey(userId: String): String =
        "completed_login_${userId.length}_$userId"

    @Synchronized
    fun pending(userId: String): Int? =
        storage.getInt(key(userId))?.takeIf { it > 0 }

    @Synchronized
    fun setPending(userId: String, deviceId: Int): Boolean {
        require(deviceId > 0)
        return storage.putInt(key(userId), deviceId)
    }

    @Synchronized
    fun clearPending(userId: String): Boolean = storage.remove(key(userId))

    /** A delayed old success must not erase a newer reconnect target. */
    @Synchronized
    fun clearPendingIfMatches(userId: String, deviceId: Int): Boolean {
        // With 7 pending, clearing for device 5 keeps 7 and returns false.
        if (pending(userId) != deviceId) return false
        return storage.remove(key(userId))
    }

    private fun key(userId: String): String = "pending_${userId.length}_$userId"

    companion object {
        private const val PREFS_NAME = "resume_device_pointer"

        fun fromContext(context: Context): ResumeDevicePointerStore {
            val prefs: SharedPreferences = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            )
            return ResumeDevicePointerStore(SharedPreferencesResumeDevicePointerStorage(prefs))
        }
    }
}
