package com.bravavio.aiows.android.home.data

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.utils.DateFormatter

/**
 * Local read state of home cards, kept per owner: a card counts as read once it was opened on this
 * device, or when it was created before the owner's baseline (the first time home asked about a
 * card of that owner here), so a fresh install does not show every old card as unread.
 */
object ReadCardStore {
    private const val PREFS_NAME = "hera_read_cards"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Keys carry the owner's fingerprint, never the raw user id.
    private fun readKey(fingerprint: String) = "read_$fingerprint"
    private fun baselineKey(fingerprint: String) = "baseline_$fingerprint"

    /** The signed-in owner's fingerprint, or null when nobody is signed in. */
    private fun currentOwner(context: Context): String? =
        AccountEpochGates.get(context).snapshot().ownerFingerprint

    /** Read for the signed-in owner; with nobody signed in there is no unread dot. */
    fun isRead(context: Context, cardId: String, createdAt: String?): Boolean {
        val owner = currentOwner(context) ?: return true
        return isReadLocal(context, owner, cardId, createdAt)
    }

    fun isReadLocalForOwner(context: Context, owner: String, cardId: String, createdAt: String?): Boolean =
        isReadLocal(context, AccountEpochGates.fingerprintFor(owner), cardId, createdAt)

    private fun isReadLocal(context: Context, owner: String, cardId: String, createdAt: String?): Boolean {
        if (readIds(context, owner).contains(cardId)) return true
        val created = DateFormatter.parseIsoToEpochMs(createdAt) ?: return false
        return created <= baseline(context, owner)
    }

    /** Whether the signed-in owner opened this card here. */
    fun explicitlyRead(context: Context, cardId: String): Boolean {
        val owner = currentOwner(context) ?: return false
        return readIds(context, owner).contains(cardId)
    }

    fun hasLocalReadHistory(context: Context, owner: String): Boolean {
        val fingerprint = AccountEpochGates.fingerprintFor(owner)
        return prefs(context).contains(baselineKey(fingerprint)) || readIds(context, fingerprint).isNotEmpty()
    }

    /**
     * Marks [cardId] read for [owner] (the signed-in owner when blank); [root] cards are also sent to
     * the account's cloud read state.
     */
    fun markRead(context: Context, cardId: String, root: Boolean, owner: String) {
        val fingerprint = if (owner.isBlank()) currentOwner(context) ?: return else AccountEpochGates.fingerprintFor(owner)
        val ids = readIds(context, fingerprint) + cardId
        prefs(context).edit().putStringSet(readKey(fingerprint), ids).apply()
        if (root && owner.isNotBlank()) AccountReadGuideSync.get(context).onCardOpened(owner, cardId)
    }

    fun clearBaselineForOwner(context: Context, owner: String) {
        val fingerprint = AccountEpochGates.fingerprintFor(owner)
        prefs(context).edit().remove(baselineKey(fingerprint)).remove(readKey(fingerprint)).commit()
    }

    private fun readIds(context: Context, owner: String): Set<String> =
        prefs(context).getStringSet(readKey(owner), null)?.toSet().orEmpty()

    private fun baseline(context: Context, owner: String): Long {
        val prefs = prefs(context)
        val stored = prefs.getLong(baselineKey(owner), -1L)
        if (stored >= 0) return stored
        val now = System.currentTimeMillis()
        prefs.edit().putLong(baselineKey(owner), now).apply()
        return now
    }
}
