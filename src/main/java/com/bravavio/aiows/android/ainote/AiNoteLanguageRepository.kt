/*
 * Keeps each signed-in account's AI note language setting in private shared preferences, stored as
 * JSON under the account's owner fingerprint and guarded by account epoch tokens. The refresh,
 * save and syncApp calls run the network request on the IO dispatcher and pass the reply to
 * accept. accept validates the reply and writes it only while the token is still current and the
 * revision is not older. readingScope combines the cached setting, a card and the app language tag
 * into a read scope. refreshAiNoteLanguagePreference reads first and pushes the app language only
 * when the stored one is missing or out of date.
 */
package com.bravavio.aiows.android.ainote

import android.content.Context
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

object AiNoteLanguageRepository {
    private val gson = Gson()
    /**
     * Incremented each time accept stores a value that differs from the cached one, so collectors
     * of changes can re-read.
     */
    private val policyChanges = MutableStateFlow(0L)
    internal val changes: StateFlow<Long> = policyChanges.asStateFlow()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("ai_note_language", Context.MODE_PRIVATE)

    /**
     * Returns null when the gate snapshot has no owner fingerprint.
     */
    fun token(context: Context): AccountEpochToken? {
        val gate = AccountEpochGates.get(context)
        return gate.snapshot().ownerFingerprint?.let(gate::capture)
    }

    /**
     * Yields null for an invalid token, a missing or unparseable entry, or a value whose valid()
     * is false.
     */
    fun cached(context: Context, token: AccountEpochToken? = token(context)): AiNoteLanguage? {
        if (token == null || !AccountEpochGates.get(context).isTokenValid(token)) return null
        return runCatching {
            gson.fromJson(
                prefs(context).getString(token.ownerFingerprint, null),
                AiNoteLanguage::class.java,
            )
        }.getOrNull().takeIf { it?.valid() == true }
    }

    fun scope(context: Context): String = cached(context)?.key() ?: "app::unknown"

    internal fun readingScope(
        context: Context,
        card: CardVo,
        kind: AiNoteReadScope.Kind,
        override: String? = null,
    ): AiNoteReadScope? {
        // Only a card whose user_id hashes to the token's owner fingerprint gets a scope; blank or
        // foreign owners get null.
        val token = token(context) ?: return null
        if (
            card.user_id.isNullOrBlank() ||
            token.ownerFingerprint != AccountEpochGates.fingerprintFor(card.user_id)
        ) {
            return null
        }
        val app = ApiClient.currentLanguageTag()
        val setting = cached(context, token)
        // In transcript mode, a source that is not an output language gets no target; the app tag is kept instead.
        val skipsTranscriptReading =
            override == null &&
                setting?.mode == "transcript" &&
                !AiNoteLanguage.isOutputLanguage(card.payload.info?.sourceLanguage)
        // A set override always wins, since the transcript skip requires override to be null;
        // otherwise the setting's target or the app tag is used.
        val language =
            when {
                skipsTranscriptReading -> null
                override != null -> override
                else -> setting?.target(app, card.payload.info?.sourceLanguage) ?: app
            }
        // updated_at is part of both source lists, so editing the card changes the scope.
        val source =
            when (kind) {
                AiNoteReadScope.Kind.GLOBAL_TITLE ->
                    listOf(
                        card.title ?: card.payload.info?.title.orEmpty(),
                        card.payload.info?.digest.orEmpty(),
                        card.updated_at,
                        card.titleAutomatic,
                    )
                else -> card.aiNoteSourceText() + card.updated_at
            }
        // Checked again because the account may have switched while the values above were read.
        if (!AccountEpochGates.get(context).isTokenValid(token)) return null
        return AiNoteReadScope(
            owner = token.ownerFingerprint,
            cardId = card.card_id,
            source = source,
            policy = setting?.key() ?: "app::unknown",
            target = language,
            kind = kind,
            fallbackAppLanguage = app.takeIf { skipsTranscriptReading },
            knownSources = aiNoteKnownCardSources(card, kind),
            generation = token.generation,
            cacheRevision = aiNoteReadyReadings.revision(token, card.card_id),
        )
    }

    internal fun accept(
        context: Context,
        token: AccountEpochToken,
        envelope: AiNoteLanguageEnvelope,
    ): AiNoteLanguage {
        // An unsuccessful envelope or invalid data becomes an IOException before anything is
        // stored.
        val value = envelope.data?.takeIf { envelope.success && it.valid() } ?: throw IOException("AI language unavailable")
        // Serializes the read, compare and write so two concurrent replies cannot interleave.
        synchronized(this) {
            val committed = AccountEpochGates.get(context).commitIfCurrent(token) {
                val old = cached(context, token)
                // Stale replies are dropped: with revision 5 cached, an incoming 4 is ignored,
                // while 5 or 6 is written.
                if (old == null || value.revision >= old.revision) {
                    check(prefs(context).edit().putString(token.ownerFingerprint, gson.toJson(value)).commit())
                    if (old != value) policyChanges.value += 1
                }
            }
            // Throws IllegalStateException when the token was no longer current and nothing ran.
            check(committed)
        }
        // Returns what is stored, which may be newer than this reply.
        return cached(context, token) ?: value
    }

    suspend fun refresh(context: Context, token: AccountEpochToken): AiNoteLanguage = withContext(Dispatchers.IO) {
        refreshAiNoteLanguagePreference(
            currentAppLanguage = ApiClient::currentLanguageTag,
            read = { accept(context, token, ApiClient.apiService.getAiNoteLanguage(token)) },
            syncHint = { syncApp(context, token) },
        )
    }

    suspend fun save(
        context: Context,
        token: AccountEpochToken,
        choice: AiNoteLanguage,
        expected: Long,
    ): AiNoteLanguage = withContext(Dispatchers.IO) {
        // Sends the chosen mode and language, the current app tag and expected as
        // expected_revision.
        accept(
            context,
            token,
            ApiClient.apiService.putAiNoteLanguage(
                mapOf(
                    "mode" to choice.mode,
                    "language" to choice.language,
                    "app_language" to ApiClient.currentLanguageTag(),
                    "expected_revision" to expected,
                ),
                token,
            ),
        )
    }

    /**
     * Sends only the app language tag and leaves mode and language unchanged in the request.
     */
    suspend fun syncApp(context: Context, token: AccountEpochToken): AiNoteLanguage = withContext(Dispatchers.IO) {
        accept(
            context,
            token,
            ApiClient.apiService.putAiNoteLanguage(mapOf("app_language" to ApiClient.currentLanguageTag()), token),
        )
    }
}


suspend fun refreshAiNoteLanguagePreference(
    currentAppLanguage: () -> String,
    read: suspend () -> AiNoteLanguage,
    syncHint: suspend () -> AiNoteLanguage,
): AiNoteLanguage {
    val current = read()
    // Example: with revision 3, a stored "en" and an app tag of "en", the read value is returned
    // without a sync; revision 0 always syncs.
    if (current.revision != 0L && current.appLanguage == currentAppLanguage()) {
        return current
    }
    return try {
        syncHint()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        current
    }
}
