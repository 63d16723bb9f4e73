/*
 * Keeps one lazily built CloudSpeakerSuggestions engine for the whole process, backed by a private
 * SharedPreferences file keyed by an owner string. It feeds the engine from MemoryRepository, the
 * "about you" record and pages of contacts, both mapped into SpeakerContactSuggestion lists.
 * Callers read the cache, refresh it or clear it through the engine. observe shows the cached list
 * at once, then the refreshed cache on the main thread, but only if the signed-in account has not
 * changed.
 */
package com.bravavio.aiows.android.trans.edit

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

object FrequentSpeakersStore {

    private const val TAG = "FrequentSpeakersStore"

    private val gson = Gson()
    private val suggestionsType = object : TypeToken<List<SpeakerContactSuggestion>>() {}.type

    private var engine: CloudSpeakerSuggestions? = null

    /**
     * Returns null when no user is signed in. Otherwise returns the epoch token for the current
     * user id, which observe compares before and after a refresh.
     */
    fun owner(context: Context): AccountEpochToken? {
        val appContext = context.applicationContext
        val auth = ProxyAuthManager.getInstance(appContext)
        val userId = auth.currentUserId ?: return null
        return auth.captureAccountEpochToken(userId)
    }

    /**
     * Synchronized so that concurrent first calls build only one engine. The engine and its prefs
     * use the application context from the first call.
     */
    @Synchronized
    private fun engine(context: Context): CloudSpeakerSuggestions {
        engine?.let { return it }
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(
            "cloud_speaker_suggestions",
            Context.MODE_PRIVATE,
        )
        val created = CloudSpeakerSuggestions(
            currentOwner = { owner(appContext) },
            storage = object : CloudSpeakerSuggestions.Storage {
                override fun read(owner: String): List<SpeakerContactSuggestion> {
                    // A missing key gives a null raw value. Gson returns null for it, and
                    // decodeCached turns that into an empty list.
                    val raw = prefs.getString(owner, null)
                    return decodeCached(raw) { e ->
                        Log.w(TAG, "发言人建议缓存读不懂,按空处理(len=${raw?.length ?: 0}): ${LogRedact.decodeFailure(e, SpeakerContactSuggestion::class.java)}")
                    }
                }

                override fun write(owner: String, items: List<SpeakerContactSuggestion>) {
                    // commit writes synchronously. A false result throws IllegalStateException
                    // through check.
                    check(prefs.edit().putString(owner, gson.toJson(items)).commit()) {
                        "Speaker cache write failed"
                    }
                }

                override fun clear() {
                    // Wipes every owner's entry in this prefs file, not only the current owner's.
                    check(prefs.edit().clear().commit()) {
                        "Speaker cache clear failed"
                    }
                }
            },
            fetchSelf = { MemoryRepository.getAboutYou().map { result -> val bean = result.requireSuccess(); val cardId = bean.contactId; val name = bean.names?.firstOrNull()?.trim(); if (cardId.isNullOrBlank() || name.isNullOrBlank()) emptyList() else listOf(SpeakerContactSuggestion(cardId,name,true)) } },
            fetchPage = { cursor -> MemoryRepository.getContacts(cursor, 20, "last_interaction", "desc").map { result -> val page = result.requireSuccess(); SpeakerSuggestionPage(page.items.mapNotNull { bean -> val cardId = bean.cardId; val name = bean.displayName().trim(); if (cardId.isNullOrBlank() || name.isBlank()) null else SpeakerContactSuggestion(cardId,name,bean.payload?.info?.isSelf == true) }, page.nextCursor) } },
        )
        engine = created
        return created
    }

    /**
     * Any parse exception goes to onCorrupt and becomes an empty list, so corrupt cache data never
     * propagates.
     */
    internal fun decodeCached(
        raw: String?,
        onCorrupt: (Throwable) -> Unit,
    ): List<SpeakerContactSuggestion> =
        runCatching {
            gson.fromJson<List<SpeakerContactSuggestion>>(raw, suggestionsType)
                ?: emptyList()
        }.onFailure(onCorrupt).getOrDefault(emptyList())

    fun cached(context: Context): List<SpeakerContactSuggestion> = engine(context).cached()

    fun refresh(context: Context): Single<List<SpeakerContactSuggestion>> = engine(context).refresh()

    fun observe(
        context: Context,
        onItems: (List<SpeakerContactSuggestion>) -> Unit,
    ): Disposable {
        val appContext = context.applicationContext
        // Taken before the refresh, so a sign-out or account switch during the fetch leads to an
        // empty list.
        val owner = owner(appContext)
        // Delivered synchronously on the caller's thread before the refresh is subscribed.
        onItems(cached(appContext))
        return refresh(appContext)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only deliver refreshed items if the signed-in account is unchanged.
                onItems(
                    if (owner != null && owner == owner(appContext)) cached(appContext) else emptyList(),
                )
            },{onItems(emptyList())},)
    }

    /**
     * Fire-and-forget: the result and any error are ignored, and the Disposable is not kept.
     */
    fun refreshAfterSave(context: Context) {
        val appContext = context.applicationContext
        refresh(appContext)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }

    fun clear(context: Context, deleteLegacy: Boolean = false) {
        // Runs before the legacy clear, so if this throws, the legacy file stays untouched.
        engine(context).clear()
        if (deleteLegacy) {
            check(
                context.applicationContext
                    .getSharedPreferences("fig_frequent_speakers", Context.MODE_PRIVATE)
                    .edit().clear().commit(),
            ) { "Legacy speaker names clear failed" }
        }
    }

    /**
     * Any non-Success result throws, which turns the surrounding Single into an error.
     */
    internal fun <T> MemoryResult<T>.requireSuccess(): T {
        if (this !is MemoryResult.Success) throw IllegalStateException("Speaker suggestions unavailable")
        return data
    }
}
