/*
 * Keeps AI note readings in memory, grouped per card by owner, account generation and card id.
 * Each card has a revision counter, and a scope is usable only while its cacheRevision equals that
 * counter. put stores a view, get reads it, and a meeting-reading slot holds one restored view per
 * card. retire, revoke, confirmAccess and clearDisplayCache bump revisions and emit on changes so
 * that observers reload.
 */
package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.auth.AccountEpochToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.IOException
import retrofit2.HttpException

/**
 * limit caps ready, resolutions and meetingReadings separately. When a map is full, its oldest
 * inserted key is evicted, because LinkedHashMap keeps insertion order.
 */
class AiNoteReadingCache(private val limit: Int = 256) {
    private val ready = LinkedHashMap<AiNoteReadScope, AiNoteView>()
    private val resolutions = LinkedHashMap<AiNoteReadScope, AiNoteReadScope>()
    private val meetingReadings = LinkedHashMap<Card, Pair<AiNoteReadScope, AiNoteView>>()
    /**
     * A missing entry counts as revision 0.
     */
    private val revisions = LinkedHashMap<Card, Long>()
    private val denied = LinkedHashSet<Card>()
    private val updates = MutableStateFlow(0L)
    val changes: StateFlow<Long> = updates.asStateFlow()

    private data class Card(val owner: String, val generation: Long, val id: String)

    /**
     * Scopes that differ in target, policy or kind share one Card, so card-wide operations reach
     * all of them.
     */
    private fun key(scope: AiNoteReadScope) = Card(scope.owner, scope.generation, scope.cardId)
    private fun key(account: AccountEpochToken, cardId: String) =
        Card(account.ownerFingerprint, account.generation, cardId)

    /**
     * getOrPut stores 0 on first use, so clearDisplayCache will later include this card.
     */
    @Synchronized fun revision(account: AccountEpochToken, cardId: String) = revisions.getOrPut(key(account, cardId)) { 0L }
    @Synchronized fun accessDenied(account: AccountEpochToken, cardId: String) = key(account, cardId) in denied
    @Synchronized fun current(scope: AiNoteReadScope) =
        key(scope) !in denied && (revisions[key(scope)] ?: 0L) == scope.cacheRevision

    @Synchronized
    fun get(scope: AiNoteReadScope): AiNoteView? {
        if (!current(scope)) return null
        // An explicit target is looked up directly. A null-target scope follows the key that put
        // recorded for it. The fallback language is cleared to match how put builds its keys.
        return ready[resolutions[scope] ?: scope.copy(fallbackAppLanguage = null)]
    }

    @Synchronized
    fun meetingReading(scope: AiNoteReadScope): AiNoteView? {
        if (!current(scope)) return null
        val (storedScope, value) = meetingReadings[key(scope)] ?: return null
        // The query takes the stored target before comparing, so a reading matches a query with
        // any target if all other fields are equal.
        return value.takeIf { storedScope == scope.copy(target = storedScope.target, fallbackAppLanguage = null) }
    }

    @Synchronized
    fun rememberMeetingReading(scope: AiNoteReadScope, value: AiNoteView) {
        val generation = value.generation ?: return
        // Requires known sources and a scope that accepts the view as restored under the
        // generation the view itself carries.
        if (!current(scope) || scope.knownSources.isEmpty() || !scope.acceptsRestored(value, generation)) return
        val card = key(scope)
        if (card !in meetingReadings && meetingReadings.size >= limit) {
            meetingReadings.remove(meetingReadings.keys.first())
        }
        meetingReadings[card] = scope.copy(fallbackAppLanguage = null) to value
    }

    @Synchronized
    fun forgetMeetingReading(scope: AiNoteReadScope) {
        if (current(scope)) meetingReadings.remove(key(scope))
    }

    @Synchronized
    fun reconcileMeetingReading(scope: AiNoteReadScope, receipt: AiNoteGeneration?) {
        if (!current(scope)) return
        val card = key(scope)
        val stored = meetingReadings[card]?.second ?: return
        // Stored generations are never null, so a null receipt always drops the reading.
        if (stored.generation != receipt) meetingReadings.remove(card)
    }

    @Synchronized
    fun hasBody(scope: AiNoteReadScope) = ready.keys.any {
        // current(it) tests each stored key against its own cacheRevision.
        key(it) == key(scope) && it.kind == AiNoteReadScope.Kind.NOTE_READ && current(it)
    }

    @Synchronized
    fun retire(scope: AiNoteReadScope, accessDenied: Boolean = false) {
        retireCard(key(scope), accessDenied)
    }

    @Synchronized
    fun revoke(account: AccountEpochToken, cardId: String) {
        retireCard(key(account, cardId), accessDenied = true)
    }

    private fun retireCard(card: Card, accessDenied: Boolean) {
        // Example: revision 2 becomes 3, so any scope built with cacheRevision 2 now fails
        // current().
        revisions[card] = (revisions[card] ?: 0L) + 1
        if (accessDenied) denied += card
        ready.keys.removeAll { key(it) == card }
        resolutions.entries.removeAll { key(it.key) == card || key(it.value) == card }
        meetingReadings.remove(card)
        updates.value++
    }

    fun confirmAccess(account: AccountEpochToken, cardId: String, startedRevision: Long): Boolean {
        synchronized(this) {
            val card = key(account, cardId)
            // A retire since startedRevision means the result is stale, so access is not
            // confirmed.
            if ((revisions[card] ?: 0L) != startedRevision) return false
            if (denied.remove(card)) {
                // Lifting a denial also bumps the revision, so scopes built at startedRevision are
                // stale and must be rebuilt.
                revisions[card] = startedRevision + 1
                updates.value++
            }
            return true
        }
    }

    @Synchronized
    fun clearDisplayCache() {
        // Every card seen in revisions, ready or resolutions gets bumped. Denials are kept.
        val cards = (revisions.keys + ready.keys.map(::key) + resolutions.keys.map(::key)).toSet()
        cards.forEach { revisions[it] = (revisions[it] ?: 0L) + 1L }
        ready.clear()
        resolutions.clear()
        meetingReadings.clear()
        updates.value++
    }

    @Synchronized
    fun put(scope: AiNoteReadScope, value: AiNoteView): Boolean {
        if (!current(scope) || !value.hasReadableNodes || !scope.accepts(value) ||
            !value.provesSources(scope.knownSources)
        ) {
            return false
        }
        // The entry is keyed by the view's targetLanguage. A null-target request answered with
        // target T is therefore stored under T.
        val stored = scope.copy(target = value.targetLanguage, fallbackAppLanguage = null)
        if (stored !in ready && ready.size >= limit) ready.remove(ready.keys.first())
        ready[stored] = value
        // Only target-less scopes need to record which stored key answered them.
        if (scope.target == null) {
            if (scope !in resolutions && resolutions.size >= limit) resolutions.remove(resolutions.keys.first())
            resolutions[scope] = stored
        }
        return true
    }
}


/**
 * One instance shared by the process, with a limit of 256.
 */
val aiNoteReadyReadings=AiNoteReadingCache()

// Keeps every field except the last one, which is reset to 0.
internal fun AiNoteReadScope.nameTargetIdentity():AiNoteReadScope=copy(cacheRevision=0L)

/**
 * Walks from error through its causes, taking at most 8 throwables, which also bounds a cyclic
 * chain.
 */
private fun readingCauses(error:Throwable):List<Throwable> =
    generateSequence(error){it.cause}.take(8).toList()

internal fun aiNoteAccessFailure(error:Throwable):Boolean =
    readingCauses(error).filterIsInstance<HttpException>().any {it.code() in setOf(401,403,404)}

internal fun aiNoteTemporaryFailure(error:Throwable):Boolean {
    // Only the first HttpException decides. For example, 429 or 503 counts as temporary and 404
    // does not, even when an IOException also appears in the chain.
    val http=readingCauses(error).filterIsInstance<HttpException>().firstOrNull()
    if (http!=null) return http.code() in setOf(408,429) || http.code() in 500..599
    return readingCauses(error).any {it is java.io.IOException}
}
