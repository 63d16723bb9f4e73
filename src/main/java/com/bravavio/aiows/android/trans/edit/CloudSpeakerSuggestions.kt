/*
 * Keeps a per-account cache of speaker contact suggestions. cached() reads the stored list for the
 * current owner, while refresh() fetches the self entry, then pages through contacts and stores
 * the combined list. A revision counter, bumped under this object's lock by each refresh and by
 * clear, lets an in-flight refresh notice that it was superseded or that the owner changed, and
 * then skip its write.
 */
package com.bravavio.aiows.android.trans.edit

import com.bravavio.aiows.android.auth.AccountEpochToken
import io.reactivex.rxjava3.core.Single

class CloudSpeakerSuggestions(
    private val currentOwner: () -> AccountEpochToken?,
    private val storage: Storage,
    private val fetchSelf: () -> Single<List<SpeakerContactSuggestion>>,
    private val fetchPage: (String?) -> Single<SpeakerSuggestionPage>,
) {
    interface Storage {
        fun read(owner: String): List<SpeakerContactSuggestion>
        fun write(owner: String, items: List<SpeakerContactSuggestion>)
        fun clear()
    }

    private var revision = 0L

    @Synchronized
    fun cached(): List<SpeakerContactSuggestion> {
        val owner = currentOwner() ?: return emptyList()
        val result = storage.read(owner.ownerFingerprint)
        // The owner is checked again after the read, so a switch during the read returns nothing
        // instead of the previous account's list.
        return if (currentOwner() == owner) result else emptyList()
    }

    fun refresh(): Single<List<SpeakerContactSuggestion>> {
        val snapshot = synchronized(this) {
            // This is a non-local return: with no owner, refresh() itself returns an empty list
            // and leaves the revision unchanged.
            val owner = currentOwner() ?: return Single.just(emptyList())
            owner to ++revision
        }
        val (owner, version) = snapshot
        // True while the owner is unchanged and no newer refresh or clear has started
        fun current() = synchronized(this) { currentOwner() == owner && revision == version }

        // Follows page cursors until LIMIT contacts are collected or the pages run out
        fun fetchPages(
            seed: List<SpeakerContactSuggestion>,
            cursor: String?,
            collected: LinkedHashMap<String, SpeakerContactSuggestion>,
            seen: Set<String>,
        ): Single<List<SpeakerContactSuggestion>> = Single.defer {
            // current() is checked before each page request and after each response, so a
            // superseded chain stops without touching collected.
            if (!current()) return@defer Single.error(Superseded())
            fetchPage(cursor).flatMap { page ->
                if (!current()) return@flatMap Single.error(Superseded())
                page.items
                    .filterNot { it.isSelf || it.contactId.isBlank() || it.name.isBlank() }
                    .filterNot { item -> seed.any { it.contactId == item.contactId } }
                    .forEach { collected.putIfAbsent(it.contactId, it) }
                val next = page.nextCursor
                // Example with LIMIT 20: a first page adding 12 contacts plus a cursor fetches
                // again. A second page adding 15 brings the total to 27 and stops paging, and take
                // trims it to 20, placed after at most one seed entry.
                if (collected.size < LIMIT && next != null) {
                    // seen holds the cursors already followed, so a cursor loop fails the chain
                    // instead of paging forever.
                    if (next in seen) Single.error(IllegalStateException("Repeated contact cursor"))
                    else fetchPages(seed, next, collected, seen + next)
                } else {
                    Single.just(seed + collected.values.take(LIMIT))
                }
            }
        }

        return Single.defer {
            if (!current()) return@defer Single.just(emptyList())
            fetchSelf().flatMap { selfItems ->
                val seed = selfItems.firstOrNull {
                    it.contactId.isNotBlank() && it.name.isNotBlank()
                }?.let(::listOf).orEmpty()
                fetchPages(seed, null, linkedMapOf(), emptySet())
            }.map { items ->
                synchronized(this) {
                    // The check shares the write's lock, so a clear or newer refresh that slipped
                    // in is never overwritten.
                    if (!current()) throw Superseded()
                    storage.write(owner.ownerFingerprint, items)
                }
                items
            }.onErrorReturn {
                // Any failure, including Superseded or a repeated cursor, falls back to the stored
                // list while this refresh is still current, and otherwise to an empty list.
                synchronized(this) { if (current()) storage.read(owner.ownerFingerprint) else emptyList() }
            }
        }
    }

    @Synchronized
    fun clear() {
        // Marks every refresh started before this call as stale.
        revision++
        storage.clear()
    }

    private class Superseded : IllegalStateException()

    companion object {
        const val LIMIT = 20
    }
}
