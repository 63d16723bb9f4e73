/*
 * Keeps per-transcript analysis settings in one private SharedPreferences file, under keys made of
 * a prefix plus the raw transcript id. Hidden keys and local templates are read whole, changed and
 * written back with apply() under @Synchronized. Sample writes go through writeSampleIfCurrent: it
 * checks an in-memory revision, lets AccountEpochGates commit for the owner token, and uses
 * commit() so it can report whether the write landed. clearForAccountDeletion wipes the file and
 * the revisions together.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import android.content.Context
import android.content.SharedPreferences
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * Analysis settings kept on the device per raw transcript: the tab keys the user hid, the local
 * custom templates (so a retry or a restored running tab can rebuild its prompt), and the sample
 * card's read, enabled and hidden state. Sample writes land only while the owner token is current.
 */
object AnalysisTemplateStore {
    private const val PREFS = "analysis_template_store"
    private val gson = Gson()

    /** Bumped on every sample write, per owner and transcript; kept in memory for this process. */
    private val sampleRevisions = mutableMapOf<String, Long>()

    /**
     * Goes through the application context, so every caller reaches the same preferences file
     * whatever Context it passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Copies the stored set, since a set returned by SharedPreferences must not be modified. A
     * missing key gives an empty set.
     */
    private fun stringSet(context: Context, key: String): Set<String> =
        prefs(context).getStringSet(key, null)?.toSet().orEmpty()

    fun loadHidden(context: Context, rawTranscriptId: String): Set<String> =
        stringSet(context, "hidden:$rawTranscriptId")

    @Synchronized
    fun hide(context: Context, rawTranscriptId: String, componentKey: String) {
        prefs(context).edit()
            .putStringSet("hidden:$rawTranscriptId", loadHidden(context, rawTranscriptId) + componentKey)
            .apply()
    }

    @Synchronized
    fun unhide(context: Context, rawTranscriptId: String, componentKey: String) {
        prefs(context).edit()
            .putStringSet("hidden:$rawTranscriptId", loadHidden(context, rawTranscriptId) - componentKey)
            .apply()
    }

    /**
     * Gives an empty list when nothing is stored or the stored text is not a JSON array.
     */
    fun loadLocalTemplates(context: Context, rawTranscriptId: String): List<LocalMeetingAnalysisTemplate> =
        parse(prefs(context).getString("local:$rawTranscriptId", null)).templates

    /** Entries without a key, a title or a prompt are skipped rather than failing the whole list. */
    private fun parse(json: String?): ParsedLocalTemplates {
        if (json.isNullOrBlank()) return ParsedLocalTemplates(emptyList(), 0)
        // Text that does not parse as a JSON array gives no templates and counts as one skipped
        // entry.
        val array = runCatching { JsonParser.parseString(json).asJsonArray }.getOrNull()
            ?: return ParsedLocalTemplates(emptyList(), 1)
        var skipped = 0
        // Example: [{key:"a",title:"T",promptContent:"P"}, {key:"",title:"T",promptContent:"P"}]
        // keeps the first entry and counts skipped = 1.
        val templates = array.mapNotNull { element ->
            runCatching { gson.fromJson(element, LocalMeetingAnalysisTemplate::class.java) }.getOrNull()
                ?.takeIf { !it.key.isNullOrBlank() && it.title != null && it.promptContent != null }
                .also { if (it == null) skipped += 1 }
        }
        return ParsedLocalTemplates(templates, skipped)
    }

    @Synchronized
    fun rememberLocalTemplate(context: Context, rawTranscriptId: String, template: LocalMeetingAnalysisTemplate) {
        // Replaces by key and moves the template to the end. With [A, B] stored, remembering a new
        // B gives [A, B'], and remembering a new A gives [B, A'].
        val templates = loadLocalTemplates(context, rawTranscriptId).filter { it.key != template.key } + template
        prefs(context).edit().putString("local:$rawTranscriptId", gson.toJson(templates)).apply()
    }

    @Synchronized
    fun removeLocalTemplate(context: Context, rawTranscriptId: String, key: String) {
        val templates = loadLocalTemplates(context, rawTranscriptId).filter { it.key != key }
        prefs(context).edit().putString("local:$rawTranscriptId", gson.toJson(templates)).apply()
    }

    fun hasSampleRead(context: Context, rawTranscriptId: String): Boolean =
        prefs(context).getBoolean("sample_read:$rawTranscriptId", false)

    fun sampleEnabled(context: Context, rawTranscriptId: String): Set<String> =
        stringSet(context, "sample_enabled:$rawTranscriptId")

    @Synchronized
    fun sampleReadRevision(rawTranscriptId: String, owner: AccountEpochToken): Long? =
        sampleRevisions[revisionKey(rawTranscriptId, owner)] ?: 0L

    /**
     * Example: generation 3, fingerprint "f" and transcript "r1" give "3|f|r1", so a new
     * generation or account keeps its own count.
     */
    private fun revisionKey(rawTranscriptId: String, owner: AccountEpochToken) =
        "${owner.generation}|${owner.ownerFingerprint}|$rawTranscriptId"

    /**
     * Writes only while [owner] is the current account and, when given, the sample revision is
     * still [expectedRevision]; each write bumps the revision.
     */
    @Synchronized
    private fun writeSampleIfCurrent(
        context: Context,
        rawTranscriptId: String,
        owner: AccountEpochToken,
        expectedRevision: Long?,
        write: SharedPreferences.Editor.() -> Unit,
    ): Boolean {
        val key = revisionKey(rawTranscriptId, owner)
        // A caller that read revision 0 and then saw another write bump it to 1 gets false here,
        // and nothing is written. A null expectedRevision skips this check.
        if (expectedRevision != null && (sampleRevisions[key] ?: 0L) != expectedRevision) return false
        var written = false
        val committed = AccountEpochGates.get(context).commitIfCurrent(owner) {
            // Uses commit() rather than apply(), so the outcome is known before the revision is
            // bumped and reported.
            written = prefs(context).edit().apply(write).commit()
        }
        if (committed && written) sampleRevisions[key] = (sampleRevisions[key] ?: 0L) + 1
        return committed && written
    }

    fun rememberSampleReadIfCurrent(
        context: Context,
        rawTranscriptId: String,
        read: Boolean,
        owner: AccountEpochToken,
        expectedRevision: Long? = null,
    ): Boolean = writeSampleIfCurrent(context, rawTranscriptId, owner, expectedRevision) {
        putBoolean("sample_read:$rawTranscriptId", read)
    }

    fun rememberSampleEnabledIfCurrent(
        context: Context,
        rawTranscriptId: String,
        enabled: Set<String>,
        owner: AccountEpochToken,
    ): Boolean = writeSampleIfCurrent(context, rawTranscriptId, owner, null) {
        putStringSet("sample_enabled:$rawTranscriptId", enabled)
    }

    fun changeSampleHiddenIfCurrent(
        context: Context,
        rawTranscriptId: String,
        keys: List<String>,
        hidden: Boolean,
        owner: AccountEpochToken,
    ): Boolean {
        val current = loadHidden(context, rawTranscriptId)
        // Example: with {a, b} stored, hiding [c] writes {a, b, c} and unhiding [a] writes {b}.
        val updated = if (hidden) current + keys else current - keys.toSet()
        return writeSampleIfCurrent(context, rawTranscriptId, owner, null) {
            putStringSet("hidden:$rawTranscriptId", updated)
        }
    }

    /** Forgets every language variant of a deleted sample card, for the token's account only. */
    fun retireSampleCard(context: Context, cardId: String, token: AccountEpochToken) {
        // Each variant id gets its own gated write and its own revision bump.
        SampleAnalysisDemo.familyRawIds(cardId).forEach { rawId ->
            writeSampleIfCurrent(context, rawId, token, null) {
                remove("sample_read:$rawId")
                remove("sample_enabled:$rawId")
                remove("hidden:$rawId")
                remove("local:$rawId")
            }
        }
    }

    @Synchronized
    fun clearForAccountDeletion(context: Context) {
        // Clears every key of every transcript and account at once, synchronously. With the
        // revisions cleared, every count starts again from 0.
        prefs(context).edit().clear().commit()
        sampleRevisions.clear()
    }
}
