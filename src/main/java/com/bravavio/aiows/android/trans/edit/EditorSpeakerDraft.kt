package com.bravavio.aiows.android.trans.edit

import com.bravavio.aiows.android.trans.speaker.SpeakerBadge
import com.bravavio.aiows.android.trans.speaker.SpeakerLabelSource
import com.bravavio.aiows.android.voiceprint.LearningIntentSubmission

/**
 * Two-scope rename/confirm draft state for the transcript editor, kept free of
 * Android dialogs.
 *
 * A name (or a confirmation) applies to either the whole rendered speaker or
 * one token. The scope is dynamic: whole until a single token differs from the
 * shared baseline, then that token owns its own draft. This class holds that
 * model plus its merge/clear/rekey rules.
 */
class EditorSpeakerDraft(entries: List<Entry>) {

    /** A speaker token as the editor knows it. The [key] is unique per token,
     *  since the same speaker id may appear on several tokens. */
    data class Entry(
        val key: Int,
        val speakerId: String,
        val name: String,
        val badge: SpeakerBadge,
        val labelSource: SpeakerLabelSource,
    )

    /** One scope's intended resulting state. [contact] and [learning] are
     *  only set in the whole scope. */
    data class Change(
        val name: String,
        val confirm: Boolean = false,
        val contact: SpeakerContactSuggestion? = null,
        val learning: LearningIntentSubmission? = null,
    )

    data class Snapshot(
        val whole: Map<String, Change>,
        val singles: Map<Int, Change>,
    ) {
        val isEmpty: Boolean get() = whole.isEmpty() && singles.isEmpty()
    }

    // Baseline per token key. A single-token save rekeys its token to the id
    // returned for it.
    private val baseline = entries.associateBy { it.key }.toMutableMap()

    private val whole = LinkedHashMap<String, Change>()
    private val singles = LinkedHashMap<Int, Change>()

    // User-entered confirmations survive clearing the name diff.
    private val confirmations = LinkedHashSet<String>()

    /**
     * Confirmations alone do not make the draft dirty; they only ride along with a whole change.
     */
    val isDirty: Boolean get() = whole.isNotEmpty() || singles.isNotEmpty()

    fun entry(key: Int): Entry = baseline.getValue(key)

    /** The key under which a token's pending change is keyed: the whole-speaker
     *  id until the token is (or becomes) a single-scope override. */
    fun groupId(key: Int): String? = entry(key).speakerId.takeIf { it.isNotBlank() && key !in singles }

    /**
     * A single override wins over the speaker's whole draft.
     */
    fun change(key: Int): Change? = singles[key] ?: whole[entry(key).speakerId]

    fun isSingle(key: Int): Boolean = key in singles

    fun name(key: Int): String = change(key)?.name ?: entry(key).name

    /**
     * Copies, so a later edit does not change a snapshot already handed to a save.
     */
    fun snapshot(): Snapshot = Snapshot(whole.toMap(), singles.toMap())

    /**
     * Stage a local name edit (or a contact link or confirmation) in a
     * whole-speaker or one-token scope.
     *
     * A contact link is only allowed over a whole-speaker identity; a
     * single-token override has nothing stable to link to.
     */
    fun rename(
        key: Int,
        proposed: String,
        applyToAll: Boolean,
        contact: SpeakerContactSuggestion? = null,
        learning: LearningIntentSubmission? = null,
    ) {
        val name = proposed.trim()
        // A name that is empty after trimming is rejected, as is whitespace alone.
        require(name.isNotEmpty())
        val groupId = groupId(key)
        if (applyToAll && groupId != null) {
            // A rename back to the baseline name with no contact is a no-op, unless the user
            // confirmed the speaker; then it stays as a confirm-only change.
            if (contact == null && name == entry(key).name) {
                if (groupId in confirmations) whole[groupId] = Change(name, confirm = true)
                else whole.remove(groupId)
            } else {
                whole[groupId] = Change(name, confirm = false, contact = contact, learning = learning)
            }
            // This exact name no longer needs a same-name exception.
            baseline.values
                .filter { it.speakerId == groupId }
                .forEach { if (singles[it.key]?.name == name && singles[it.key]?.contact == null) singles.remove(it.key) }
        } else {
            // Also reached when applyToAll is set but the token has no group id, so a contact
            // there throws too.
            require(contact == null) { "A contact link needs a real whole-speaker identity" }
            // The single override is compared with what the token shows now (the whole draft, else
            // the baseline), so typing the shown name clears the override.
            val effective = whole[entry(key).speakerId]?.name ?: entry(key).name
            if (name == effective) singles.remove(key)
            else singles[key] = Change(name, confirm = false)
            // Once every token of the speaker is a single override, the whole
            // draft no longer applies to any token.
            val speakerId = entry(key).speakerId
            // If no token still falls back to the whole draft, the draft and its confirmation are
            // dropped so neither is submitted for nobody.
            if (baseline.values.none { it.speakerId == speakerId && it.key !in singles }) {
                whole.remove(speakerId)
                confirmations.remove(speakerId)
            }
        }
    }

    /** Confirm the current provisional NAME speaker. A token without a badge
     *  is not confirmable. */
    fun confirm(key: Int) {
        // Fails for a token with a blank speaker id or one already held as a single override.
        val groupId = requireNotNull(groupId(key))
        val current = entry(key)
        require(current.labelSource == SpeakerLabelSource.NAME && current.badge != SpeakerBadge.NONE)
        confirmations += groupId
        whole[groupId] = Change(current.name, confirm = true)
    }

    /**
     * Mark exactly the submitted WHOLE changes as resolved, after a successful
     * whole save. A draft whose value no longer matches the submitted one is
     * left dirty.
     */
    fun acknowledgeWhole(submitted: Map<String, Change>) {
        // Work on a copy of the baseline so entries can be replaced while iterating.
        submitted.forEach { (speakerId, change) ->
            baseline.toList().forEach { (key, entry) ->
                if (entry.speakerId == speakerId) {
                    // Every token of the submitted speaker takes the saved name and becomes a
                    // plain NAME label, so later diffs compare against the saved value.
                    baseline[key] = entry.copy(
                        name = change.name,
                        badge = SpeakerBadge.NONE,
                        labelSource = SpeakerLabelSource.NAME,
                    )
                }
            }
            // Only clear the draft if it still equals what was submitted; an edit made while the
            // save was in flight stays pending.
            if (whole[speakerId] == change) {
                whole.remove(speakerId)
                confirmations.remove(speakerId)
            }
        }
    }

    /**
     * Mark exactly the submitted SINGLE token as resolved, carrying the id the
     * token was re-keyed to.
     */
    fun acknowledgeSingle(key: Int, submitted: Change, replacementId: String?) {
        val current = entry(key)
        // A blank or null replacement id becomes "", which makes groupId return null for this
        // token from then on.
        baseline[key] = current.copy(
            speakerId = replacementId?.trim().orEmpty(),
            name = submitted.name,
            badge = SpeakerBadge.NONE,
            labelSource = SpeakerLabelSource.NAME,
        )
        // Same rule as the whole scope: a newer edit to this token survives the acknowledgement.
        if (singles[key] == submitted) singles.remove(key)
    }
}
