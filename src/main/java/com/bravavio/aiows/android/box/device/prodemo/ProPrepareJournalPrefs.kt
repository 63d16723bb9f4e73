/*
 * Stores one encoded prepare-journal entry per scope string in a single private SharedPreferences
 * file, with every access serialized on one process-wide lock. Each instance reads an owner epoch
 * when it is built. clearOwner deletes every key under an owner prefix and increments an epoch
 * counter, so an instance whose epoch has changed throws on read, refuses save and treats clear as
 * done. Writes use commit. A stored entry whose region is "unknown" is rewritten with this
 * instance's region when it is read.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.content.Context
import android.content.SharedPreferences

class ProPrepareJournalPrefs(
    private val prefs: SharedPreferences,
    private val scope: String,
    private val region: String = "unknown",
) : ProPrepareJournal {
    /**
     * Uses the scope text before its first '_'. For example, scope "a_b_3" gives "a_epoch". A
     * scope without '_' uses the whole string, so "abc" gives "abc_epoch".
     */
    private val ownerEpochKey = "${scope.substringBefore('_')}_epoch"
    private val ownerEpoch: Long

    init {
        synchronized(lock) {
            ownerEpoch = prefs.getLong(ownerEpochKey, 0L)
            // Records this prefix so that clearOwner still bumps the epoch when nothing is stored
            // yet.
            activeOwners.add("${scope.substringBefore('_')}_")
        }
    }

    override fun read(): ProPrepareJournal.Entry? = synchronized(lock) {
        // Throws IllegalStateException once the epoch has moved since construction.
        check(prefs.getLong(ownerEpochKey, 0L) == ownerEpoch)
        val encoded = prefs.getString(scope, null) ?: return null
        val entry = ProPrepareJournalCodec.decode(encoded, scope, region)
        // Upgrades an entry saved without a region. check throws if that commit fails.
        if (ProPrepareJournalCodec.region(encoded) == "unknown" &&
            region != "unknown") {
            check(prefs.edit()
                .putString(scope, ProPrepareJournalCodec.encode(entry, scope, region))
                .commit())
        }
        entry
    }

    override fun save(entry: ProPrepareJournal.Entry): Boolean = synchronized(lock) {
        // A stale instance writes nothing and reports failure.
        if (prefs.getLong(ownerEpochKey, 0L) != ownerEpoch) return@synchronized false
        val encoded = prefs.getString(scope, null)
        val existing = encoded?.let {
            ProPrepareJournalCodec.decode(it, scope, region)
        }
        // Keeps one request per scope: a different requestId is rejected, while the same requestId
        // overwrites.
        if (existing != null && existing.requestId != entry.requestId) return@synchronized false
        // When this instance has no region, it keeps the region already stored rather than
        // downgrading it.
        val entryRegion = if (region == "unknown" && encoded != null) {
            ProPrepareJournalCodec.region(encoded)
        } else {
            region
        }
        prefs.edit()
            .putString(scope, ProPrepareJournalCodec.encode(entry, scope, entryRegion))
            .commit()
    }

    override fun clear(requestId: String): Boolean = synchronized(lock) {
        // Returns true when there is nothing of this request left to clear. Only a real removal
        // returns the commit result.
        if (prefs.getLong(ownerEpochKey, 0L) != ownerEpoch) return@synchronized true
        val encoded = prefs.getString(scope, null) ?: return@synchronized true
        if (ProPrepareJournalCodec.decode(encoded, scope, region).requestId != requestId) {
            return@synchronized true
        }
        prefs.edit().remove(scope).commit()
    }

    companion object {
        private val lock = Any()
        private val activeOwners = mutableSetOf<String>()
        private const val NAME = "card_pro_prepare_commands_v1"

        fun create(
            context: Context,
            base: String,
            ownerUid: String,
            deviceId: Int,
            region: String = "unknown",
        ): ProPrepareJournalPrefs {
            val preferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE)
            val scope = ProPrepareJournalCodec.scope(base, ownerUid, deviceId)
            return ProPrepareJournalPrefs(preferences, scope, region)
        }

        fun clearOwner(
            context: Context,
            base: String,
            ownerUid: String,
        ): Boolean = synchronized(lock) {
            val preferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE)
            val owner = ProPrepareJournalCodec.ownerPrefix(base, ownerUid)
            val stored = preferences.all.keys.filter { it.startsWith(owner) }
            // No stored keys and no instance built for this owner in this process, so no epoch
            // bump is needed.
            if (stored.isEmpty() && owner !in activeOwners) return@synchronized true
            val editor = preferences.edit()
            stored.forEach { editor.remove(it) }
            // Bumping the owner epoch invalidates journals already opened for this owner.
            val key = owner + "epoch"
            val epoch = preferences.getLong(key, 0L)
            editor.putLong(key, epoch + 1)
            // The removals and the epoch increment land in one commit, and its result is returned.
            editor.commit()
        }
    }
}
