package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.bean.CardReadResult
import com.bravavio.aiows.android.common.network.bean.ServerReadAt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Groups pending card-read entries by their target read state and splits each
 * group into batches of at most 200 cards.
 */
fun pendingReadBatches(pending: Map<String, AccountCardReadStore.Pending>): List<PendingReadBatch> {
    // Each batch carries one read value, so 450 pending unread cards become batches of 200, 200
    // and 50.
    return pending.entries.groupBy { it.value.read }.flatMap { (read, entries) ->
        entries.chunked(200).map {
            PendingReadBatch(read, it.associate { entry -> entry.key to entry.value })
        }
    }
}

/** One batch of pending reads that all go to the server under the same [read] value. */
data class PendingReadBatch(val read: Boolean, val submitted: Map<String, AccountCardReadStore.Pending>)

/**
 * The account's cloud read state as kept on this device, per owner: read values settled by the
 * server, local edits still pending upload, the initialization plan and time, and a revision that
 * each card fetch begins so that older fetches cannot overwrite newer state. Every change is
 * written through [Storage] before it counts; a payload that cannot be parsed makes the owner
 * unusable until it is cleared.
 */
class AccountCardReadStore(private val storage: Storage) {

    /** Persists one JSON payload per owner. */
    interface Storage {
        fun read(owner: String): String?
        fun write(owner: String, payload: String): Boolean
        fun remove(owner: String): Boolean
    }

    /** A local read value not yet confirmed by the server; [seq] tells later edits apart. */
    data class Pending(val read: Boolean, val seq: Long)

    private class State(
        var revision: Long = 0L,
        var initializedAt: Long? = null,
        var seq: Long = 0L,
        val settled: MutableMap<String, Boolean> = LinkedHashMap(),
        val pending: MutableMap<String, Pending> = LinkedHashMap(),
        var plan: List<LocalReadCandidate>? = null,
    )

    private val states = HashMap<String, State>()
    private val unusable = HashSet<String>()
    private val lock = Any()

    private fun load(owner: String): State? {
        states[owner]?.let { return it }
        if (owner in unusable) return null
        val payload = storage.read(owner)
        val state = if (payload == null) State() else try {
            decode(payload)
        } catch (e: Exception) {
            unusable += owner
            return null
        }
        states[owner] = state
        return state
    }

    private fun save(owner: String, state: State): Boolean = storage.write(owner, encode(state))

    /** Changes a copy of the owner's state and keeps it only when [current] still holds and it was written. */
    private inline fun change(owner: String, current: () -> Boolean, block: (State) -> Boolean): Boolean = synchronized(lock) {
        val old = load(owner) ?: return false
        val copy = decode(encode(old))
        if (!block(copy) || !current()) return false
        if (!save(owner, copy)) return false
        states[owner] = copy
        true
    }

    fun revision(owner: String): Long = synchronized(lock) { load(owner)?.revision ?: 0L }

    fun usable(owner: String): Boolean = synchronized(lock) { load(owner) != null }

    fun initialized(owner: String): Boolean = synchronized(lock) { load(owner)?.initializedAt != null }

    fun pending(owner: String): Map<String, Pending> = synchronized(lock) { load(owner)?.pending?.toMap().orEmpty() }

    /** The pending value if any, else the value the server settled, else null. */
    fun readOverride(owner: String, cardId: String): Boolean? = synchronized(lock) {
        val state = load(owner) ?: return null
        state.pending[cardId]?.read ?: state.settled[cardId]
    }

    /** Loads the owner's state and makes sure it is on storage; false when it cannot be. */
    fun ensureDurable(owner: String, current: () -> Boolean): Boolean = synchronized(lock) {
        if (!current()) return false
        val state = load(owner) ?: return false
        storage.read(owner) != null || save(owner, state)
    }

    /** Starts a card fetch: the revision goes up and the new one is returned. */
    fun beginRead(owner: String): Long = synchronized(lock) {
        val state = load(owner) ?: return 0L
        state.revision++
        save(owner, state)
        state.revision
    }

    fun enqueue(owner: String, cardId: String, read: Boolean, current: () -> Boolean): Boolean =
        change(owner, current) { state ->
            if ((state.pending[cardId]?.read ?: state.settled[cardId]) == read) return@change false
            state.seq++
            state.pending[cardId] = Pending(read, state.seq)
            true
        }

    fun initPlan(owner: String): List<LocalReadCandidate>? = synchronized(lock) { load(owner)?.plan }

    fun saveInitPlan(owner: String, candidates: List<LocalReadCandidate>, current: () -> Boolean): Boolean =
        change(owner, current) { state ->
            state.plan = candidates
            true
        }

    /**
     * Marks the owner initialized at [atMs]; [states] become pending reads (the local migration),
     * and the plan is dropped. [migrate] false leaves pending values as they are.
     */
    fun initialize(owner: String, atMs: Long, states: Map<String, Boolean>, migrate: Boolean, current: () -> Boolean): Boolean =
        change(owner, current) { state ->
            state.initializedAt = atMs
            state.plan = null
            if (migrate) {
                for ((id, read) in states) {
                    if (state.pending.containsKey(id)) continue
                    state.seq++
                    state.pending[id] = Pending(read, state.seq)
                }
            }
            true
        }

    /**
     * Settles the entries that were [submitted]: an ok result takes the value that was sent, unless
     * the card was edited again meanwhile (its pending entry changed), which stays pending.
     */
    fun settle(owner: String, submitted: Map<String, Pending>, results: List<CardReadResult>, current: () -> Boolean): Boolean =
        change(owner, current) { state ->
            var changed = false
            for (result in results) {
                val sent = submitted[result.cardId] ?: continue
                if (!result.ok) continue
                if (state.pending[result.cardId] == sent) state.pending.remove(result.cardId)
                state.settled[result.cardId] = sent.read
                changed = true
            }
            changed
        }

    /**
     * Takes the read values the server sent with a card page begun at [revision]; a page from an
     * older fetch, and cards with pending edits, change nothing.
     */
    fun observe(owner: String, revision: Long, serverCards: Map<String, ServerReadAt?>, current: () -> Boolean): Boolean =
        change(owner, current) { state ->
            if (revision != state.revision) return@change false
            var changed = false
            for ((id, readAt) in serverCards) {
                if (readAt == null || state.pending.containsKey(id)) continue
                val read = readAt.value != null
                if (state.settled[id] != read) {
                    state.settled[id] = read
                    changed = true
                }
            }
            changed
        }

    /** Removes everything kept for the owner; false when storage kept it. */
    fun clear(owner: String): Boolean = synchronized(lock) {
        states.remove(owner)
        unusable.remove(owner)
        storage.remove(owner)
    }

    private fun encode(state: State): String = JSONObject().apply {
        put("revision", state.revision)
        state.initializedAt?.let { put("initializedAt", it) }
        put("seq", state.seq)
        put("settled", JSONObject().apply { state.settled.forEach { (id, read) -> put(id, read) } })
        put("pending", JSONObject().apply {
            state.pending.forEach { (id, p) -> put(id, JSONObject().put("read", p.read).put("seq", p.seq)) }
        })
        state.plan?.let { plan ->
            put("plan", JSONArray().apply {
                plan.forEach { c ->
                    put(JSONObject().put("id", c.id).put("createdAtMs", c.createdAtMs ?: JSONObject.NULL)
                        .put("read", c.read).put("explicitlyRead", c.explicitlyRead))
                }
            })
        }
    }.toString()

    private fun decode(payload: String): State {
        val json = JSONObject(payload)
        val state = State(
            revision = json.getLong("revision"),
            initializedAt = if (json.has("initializedAt")) json.getLong("initializedAt") else null,
            seq = json.getLong("seq"),
        )
        json.getJSONObject("settled").let { o -> o.keys().forEach { state.settled[it] = o.getBoolean(it) } }
        json.getJSONObject("pending").let { o ->
            o.keys().forEach { val p = o.getJSONObject(it); state.pending[it] = Pending(p.getBoolean("read"), p.getLong("seq")) }
        }
        json.optJSONArray("plan")?.let { a ->
            state.plan = (0 until a.length()).map { i ->
                val c = a.getJSONObject(i)
                LocalReadCandidate(
                    c.getString("id"),
                    if (c.isNull("createdAtMs")) null else c.getLong("createdAtMs"),
                    c.getBoolean("read"),
                    c.getBoolean("explicitlyRead"),
                )
            }
        }
        return state
    }
}
