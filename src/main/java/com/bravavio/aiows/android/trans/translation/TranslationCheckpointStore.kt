/*
 * Keeps per-account, per-card translation state: control fields and remembered intents go as JSON
 * into one SharedPreferences file under keys starting with scope, and each target_scope snapshot
 * body goes into a JSON file under a cache folder. open builds a store, loads bodies from disk,
 * rebuilds the TranslationControl and registers the store's session, so any earlier store for the
 * same scope stops being current. Every write checks currency twice, before and inside
 * gate.commitIfCurrent. clearOwner and clearCard stamp a tombstone, so stores opened earlier fail
 * those checks. Observation numbers from sequence() order snapshot writes; older observations are
 * returned but not stored.
 */
package com.bravavio.aiows.android.trans.translation

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * generation is the pair of tombstone stamps for owner and card scope, taken at construction;
 * session is a random UUID that open registers.
 */
internal class TranslationCheckpointStore private constructor(
    private val context: Context,
    private val owner: String,
    private val card: String,
    private val token: AccountEpochToken,
    private val session: String,
    private val generation: Pair<Long, Long>,
) : TranslationCheckpoint {
    private val gate = AccountEpochGates.get(context)
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Prefix for every preference key, session and card tombstone of this store: the owner, a dot,
     * then the SHA-256 hex of the card id.
     */
    private val scope = "$owner.${digest(card)}"
    private val folder = File(File(File(context.cacheDir, ROOT), owner), digest(card))
    /**
     * Cached bodies keyed "target_scope", for example "fr_all", filled by reloadBodies and
     * storeSnapshot.
     */
    private val snapshots = ConcurrentHashMap<String, TranslationSnapshot>()
    /**
     * Request id that wrote each cached body, or an empty string when no intent came with it; used
     * to skip identical rewrites.
     */
    private val receipts = ConcurrentHashMap<String, String>()
    /**
     * Replaced only by open or by a save whose commit succeeded.
     */
    private var control = TranslationControl()

    /**
     * A missing or unparseable entry yields a default Saved, never null.
     */
    private fun saved(): Saved =
        runCatching { gson.fromJson(prefs.getString(scope, null), Saved::class.java) }.getOrNull() ?: Saved()

    /**
     * Fails once the token is invalid or either stamp has changed; clearCard bumps
     * tombstones[scope], so (3, 0) captured at open no longer equals (3, 9).
     */
    fun accountCurrent(): Boolean {
        return gate.isTokenValid(token) && generation == generations(owner, scope)
    }

    /**
     * Also requires this store to hold the latest session for its scope; a later open, close or
     * clear takes that away.
     */
    fun current(): Boolean {
        return accountCurrent() && sessions[scope] == session
    }

    /**
     * Shares the counter used for tombstone stamps, so every value is unique and increasing within
     * the process.
     */
    fun sequence(): Long = clock.incrementAndGet()

    fun queueKey(intent: TranslationIntent): String = "$scope.${intent.requestId}"

    /**
     * Returns false when not current, when the gate does not run the block, or when the commit
     * fails; unlike save it does not require the session.
     */
    fun registerOperation(intent: TranslationIntent): Boolean = synchronized(controlLock) {
        if (!accountCurrent()) return false
        var saved = false
        gate.commitIfCurrent(token) {
            if (accountCurrent()) {
                saved = prefs.edit()
                    .putString(operationKey(intent.target, intent.scope), gson.toJson(intent))
                    .commit()
            }
        }
        saved
    }

    private fun operationKey(target: String, opScope: String) = "$scope.operation.${target}_$opScope"

    /**
     * Null when nothing is stored, the JSON fails to parse, or the stored target or scope does not
     * match the arguments.
     */
    fun rememberedOperation(target: String, opScope: String): TranslationIntent? = synchronized(controlLock) {
        runCatching {
            gson.fromJson(prefs.getString(operationKey(target, opScope), null), TranslationIntent::class.java)
        }.getOrNull()?.takeIf { it.target == target && it.scope == opScope }
    }

    /**
     * If the last stored source version differs from latest's, the copy handed out takes that
     * version and marks its job "stale" with no nodes, e.g. latest "a" and stored "b" give
     * sourceVersion "b", status "stale".
     */
    override fun load(): TranslationControl = synchronized(controlLock) {
        val source = prefs.getString("$scope.source", null)
        val latest = control.latest
        val guarded = if (latest == null || source == null || source == latest.sourceVersion) {
            latest
        } else {
            latest.copy(
                sourceVersion = source,
                job = latest.job?.copy(status = "stale", nodes = emptyList()),
            )
        }
        control.copy(
            latest = guarded,
            cached = snapshots.toMap(),
        )
    }

    /**
     * Persists only part of the value: lastFull shrinks to its target and job id, and catalogue
     * drops its job.
     */
    override fun save(value: TranslationControl): Boolean = synchronized(controlLock) {
        if (!current()) return false
        val saved = Saved(
            visible = value.visible,
            intent = value.intent,
            lastTarget = value.lastFull?.job?.targetLanguage,
            lastJob = value.lastFull?.job?.jobId,
            catalogue = value.latest?.copy(job = null),
        )
        var stored = false
        gate.commitIfCurrent(token) {
            if (current()) {
                val editor = prefs.edit().putString(scope, gson.toJson(saved))
                // The current intent is also written under its operation key, so
                // rememberedOperation sees it.
                value.intent?.let { editor.putString(operationKey(it.target, it.scope), gson.toJson(it)) }
                stored = editor.commit()
            }
        }
        if (stored) control = value
        stored
    }

    fun storeSnapshot(
        intent: TranslationIntent?,
        incoming: TranslationSnapshot,
        observation: Long,
    ): TranslationSnapshot = synchronized(filesLock) {
        // Throws instead of returning, so callers cannot mistake a changed owner for a stored
        // snapshot.
        if (!accountCurrent()) throw IOException("Translation owner changed")
        val sourceCurrent = synchronized(controlLock) {
            val highest = sourceSequences[scope] ?: 0L
            val saved = prefs.getString("$scope.source", null)
            // A snapshot observed before the highest recorded one is stale when its source differs
            // from the stored one: with highest 10, observation 7, stored "b" and incoming "a",
            // the result is false.
            if (observation < highest && saved != incoming.sourceVersion) {
                false
            } else {
                // Only an observation at or above the highest moves the source version and
                // sequence forward; an older one with matching source passes without writing.
                if (incoming.sourceVersion != null && observation >= highest) {
                    gate.commitIfCurrent(token) {
                        if (accountCurrent()) {
                            // Writes only on change; a failed commit throws out of the gate block.
                            if (saved != incoming.sourceVersion && !prefs.edit().putString("$scope.source", incoming.sourceVersion).commit()) {
                                throw IOException("Translation metadata not saved")
                            }
                            sourceSequences[scope] = observation
                        }
                    }
                }
                true
            }
        }
        if (!sourceCurrent) {
            return incoming.copy(job = incoming.job?.copy(status = "stale", nodes = emptyList()))
        }
        // Snapshots without a job are returned uncached.
        val job = incoming.job ?: return incoming
        val key = "${job.targetLanguage}_${job.scope}"
        val current = snapshots[key]
        val currentJob = current?.job
        // A metadata-only pending or running update for the same job and source keeps the cached
        // job's ready nodes rather than dropping them.
        val merged = if (incoming.metadataOnly &&
            job.status in setOf("pending", "running") &&
            currentJob?.jobId == job.jobId &&
            currentJob.sourceVersion == job.sourceVersion
        ) {
            val ready = currentJob.nodes.filter { it.status == "ready" }
            incoming.copy(job = job.copy(nodes = ready))
        } else {
            incoming
        }
        val bodyKey = "$scope.$key"
        val previous = bodySequences[bodyKey] ?: 0L
        // A body older than the last one written for this key is returned but not written.
        if (observation < previous) return merged
        val active = intent?.let { rememberedOperation(it.target, it.scope) }
        // When another request is remembered for this target and scope, this snapshot is not
        // stored.
        if (intent != null && active?.requestId != null && active.requestId != intent.requestId) return merged
        // Same snapshot from the same request: advance the sequence and skip the disk.
        if (current == merged && receipts[key] == (intent?.requestId ?: "")) {
            bodySequences[bodyKey] = observation
            return merged
        }
        folder.mkdirs()
        // Writes and syncs a temporary file, then renames it under the lock, so "$key.json" is
        // replaced in one step.
        val staging = File(folder, "${UUID.randomUUID()}.tmp")
        runCatching {
            FileOutputStream(staging).use {
                it.write(gson.toJson(Cached(intent?.requestId.orEmpty(), merged)).toByteArray())
                it.fd.sync()
            }
            synchronized(controlLock) {
                var stored = false
                gate.commitIfCurrent(token) {
                    if (accountCurrent()) {
                        stored = staging.renameTo(File(folder, "$key.json"))
                    }
                }
                if (stored) {
                    bodySequences[bodyKey] = observation
                    snapshots[key] = merged
                    receipts[key] = intent?.requestId.orEmpty()
                    val saved = saved()
                    // Only when this request is the saved intent: record its job id and catalogue,
                    // and move lastTarget/lastJob only for a finished, non-metadata "all" job.
                    if (intent != null && saved.intent?.requestId == intent.requestId) {
                        val ready = job.scope == "all" && job.status == "ready" && !merged.metadataOnly
                        val next = saved.copy(
                            intent = saved.intent?.copy(jobId = job.jobId),
                            lastTarget = if (ready) job.targetLanguage else saved.lastTarget,
                            lastJob = if (ready) job.jobId else saved.lastJob,
                            catalogue = merged.copy(job = null),
                        )
                        if (!prefs.edit().putString(scope, gson.toJson(next)).commit()) {
                            throw IOException("Translation receipt not saved")
                        }
                    }
                }
                if (!stored) throw IOException("Translation cache not saved")
            }
        }.onFailure { staging.delete(); throw it }
        staging.delete()
        // Touches the card folder so the pruning below counts it as recently used.
        folder.setLastModified(System.currentTimeMillis())
        // Keep only the 40 most recently used card folders of this owner.
        folder.parentFile?.listFiles()?.filter { it.isDirectory }?.sortedByDescending { it.lastModified() }?.drop(40)?.forEach {
            it.deleteRecursively()
        }
        merged
    }

    /**
     * On-disk body format; requestId is empty when the body came without an intent.
     */
    private data class Cached(val requestId: String, val snapshot: TranslationSnapshot)

    /**
     * JSON stored under scope in preferences; defaults stand for a missing entry.
     */
    private data class Saved(
        val visible: Boolean = false,
        val intent: TranslationIntent? = null,
        val lastTarget: String? = null,
        val lastJob: String? = null,
        val catalogue: TranslationSnapshot? = null,
    )

    private fun readFile(key: String): Cached? =
        runCatching { gson.fromJson(File(folder, "$key.json").readText(), Cached::class.java) }.getOrNull()
            ?.takeIf { cached ->
                val job = cached.snapshot.job
                // && binds before ||: kept when the job exists and job.valid() is true, or when
                // the body is metadata-only and its job is not "ready".
                job != null && job.valid() || cached.snapshot.metadataOnly && cached.snapshot.job?.status != "ready"
            }

    /**
     * Tries every target and scope pair; missing or rejected files leave existing entries as they
     * are.
     */
    fun reloadBodies() = synchronized(filesLock) {
        if (!accountCurrent()) return@synchronized
        TranslationLanguages.targets.forEach { target ->
            TranslationLanguages.scopes.forEach { opScope ->
                val key = "${target}_$opScope"
                readFile(key)?.let {
                    snapshots[key] = it.snapshot
                    // Gson can leave requestId null despite its type, hence the fallback.
                    receipts[key] = it.requestId ?: ""
                }
            }
        }
    }

    fun close() = synchronized(controlLock) {
        // Removes the entry only if it is still this store's, so closing an older store leaves a
        // newer one registered.
        if (sessions[scope] == session) sessions.remove(scope)
    }

    companion object {
        private const val PREFS = "hera_meeting_translation_control_v1"
        private const val ROOT = "meeting-translations-v1"
        private val controlLock = Any()
        private val filesLock = Any()
        private val gson = Gson()
        /**
         * Scope to the session of the latest store opened for it.
         */
        private val sessions = ConcurrentHashMap<String, String>()
        /**
         * Clear stamps keyed by owner, or by owner plus card hash.
         */
        private val tombstones = ConcurrentHashMap<String, Long>()
        /**
         * Highest observation that set the source version, per scope.
         */
        private val sourceSequences = ConcurrentHashMap<String, Long>()
        /**
         * Highest observation written per scope and body key.
         */
        private val bodySequences = ConcurrentHashMap<String, Long>()
        private val clock = AtomicLong()

        // Clear-time stamps of the owner and of the card scope; a change invalidates open stores.
        private fun generations(owner: String, scope: String) =
            tombstones[owner].or0() to tombstones[scope].or0()

        private fun Long?.or0() = this ?: 0L

        /**
         * Lowercase hex of SHA-256, 64 characters.
         */
        private fun digest(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /**
         * Returns null when wanted() is false or the account is not current, checked before and
         * after loading bodies.
         */
        fun open(
            context: Context,
            userId: String,
            cardId: String,
            token: AccountEpochToken,
            wanted: () -> Boolean,
        ): TranslationCheckpointStore? {
            val applicationContext = context.applicationContext
            val owner = AccountEpochGates.fingerprintFor(userId)
            val scope = "$owner.${digest(cardId)}"
            val store = TranslationCheckpointStore(
                applicationContext,
                owner,
                cardId,
                token,
                UUID.randomUUID().toString(),
                generations(owner, scope),
            )
            if (!wanted() || !store.accountCurrent()) return null
            store.reloadBodies()
            synchronized(controlLock) {
                if (!wanted() || !store.accountCurrent()) return null
                val saved = store.saved()
                // Only an "all" intent for a known target is restored.
                val remembered = saved.intent?.takeIf {
                    it.target in TranslationLanguages.targets && it.scope == "all"
                }
                val intent = remembered?.let {
                    val receiptKey = "${it.target}_${it.scope}"
                    // An intent without a job id takes the cached job id when the cached receipt
                    // matches its request.
                    if (it.jobId != null || store.receipts[receiptKey] != it.requestId) {
                        it
                    } else {
                        it.copy(jobId = store.snapshots[receiptKey]?.job?.jobId)
                    }
                }
                // Prefers the cached body for the intent when job ids match, else the saved
                // catalogue.
                val rawCatalog = intent?.let {
                    store.snapshots["${it.target}_${it.scope}"]?.takeIf { snapshot ->
                        snapshot.job?.jobId == it.jobId
                    }
                } ?: saved.catalogue
                val source = store.prefs.getString("$scope.source", null)
                // Same stale marking as load when the stored source version differs.
                val catalog = if (source == null || source == rawCatalog?.sourceVersion) {
                    rawCatalog
                } else {
                    rawCatalog?.copy(sourceVersion = source, job = rawCatalog.job?.copy(status = "stale", nodes = emptyList()))
                }
                val full = saved.lastTarget?.let { target ->
                    store.snapshots["${target}_all"]?.takeIf {
                        it.job?.jobId == saved.lastJob
                    }
                }
                // Visible only when an intent was restored.
                store.control = TranslationControl(
                    saved.visible && intent != null,
                    intent,
                    full,
                    catalog,
                    store.snapshots.toMap(),
                )
                // Registered last, so a store is current only after its control is built.
                sessions[scope] = store.session
            }
            return store
        }

        fun clearOwner(context: Context, userId: String): Boolean =
            clear(context, AccountEpochGates.fingerprintFor(userId), null)

        fun clearCard(context: Context, userId: String, cardId: String): Boolean =
            clear(context, AccountEpochGates.fingerprintFor(userId), digest(cardId))

        private fun clear(context: Context, owner: String, cardHash: String?): Boolean {
            // Prefix is "owner." for a whole owner, or owner plus card hash for one card.
            val prefix = if (cardHash == null) "$owner." else "$owner.$cardHash"
            val old = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val cleared = synchronized(controlLock) {
                // The card stamp key equals the scope built in open; either stamp makes
                // accountCurrent fail for stores opened earlier.
                tombstones[if (cardHash == null) owner else prefix] = clock.incrementAndGet()
                sessions.keys.filter { it.startsWith(prefix) }.forEach(sessions::remove)
                val editor = old.edit()
                old.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
                editor.commit()
            }
            // Folder removal runs under filesLock so it does not interleave with storeSnapshot
            // writes; true only when the commit succeeded and the folder is gone.
            return synchronized(filesLock) {
                var target = File(File(context.cacheDir, ROOT), owner)
                if (cardHash != null) target = File(target, cardHash)
                (!target.exists() || target.deleteRecursively()) && cleared
            }
        }
    }
}
