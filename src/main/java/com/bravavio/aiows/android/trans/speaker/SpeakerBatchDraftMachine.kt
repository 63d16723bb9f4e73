/*
 * Holds per-row drafts for renaming speakers in a batch (confirmations, edited names, chosen
 * contacts and learning choices) and turns them into one BatchSubmitPlan. Each row groups member
 * speakers and is looked up by rowId; calls with an unknown id do nothing. Editing text drops the
 * row's contact. Selecting a contact first records its name as edited text, then stores the
 * contact and resets the learning choice. In submitPlan a chosen contact outranks an edited name,
 * and an edited name outranks a confirmation, for each row.
 */
package com.bravavio.aiows.android.trans.speaker

import com.bravavio.aiows.android.trans.edit.SpeakerContactSuggestion
import com.bravavio.aiows.android.voiceprint.ContactLearningIntentPolicy
import com.bravavio.aiows.android.voiceprint.LearningIntent
import com.bravavio.aiows.android.voiceprint.LearningIntentDecision
import com.bravavio.aiows.android.voiceprint.LearningIntentFacts
import com.bravavio.aiows.android.voiceprint.LearningIntentSubmission

/**
 * 说话人批量改名的内存草稿，由 [submitPlan] 汇总为提交计划。
 *
 * - [confirm]：确认建议名
 * - [editText]：手动改名
 * - [selectContact]：选择联系人
 */
internal class SpeakerBatchDraftMachine(
    private val rows: List<BatchSpeakerRow>,
    private val learningFacts: LearningIntentFacts = LearningIntentFacts.UNKNOWN,
) {
    /**
     * If rowIds repeat, this map keeps the last row, while submitPlan still walks every row.
     */
    private val rowsById = rows.associateBy(BatchSpeakerRow::rowId)
    private val confirmedRowIds = linkedSetOf<String>()
    /**
     * A rowId's presence here is what marks the row as linking a contact, both in learningDecision
     * and in submitPlan.
     */
    private val selectedContacts = linkedMapOf<String, SpeakerContactSuggestion>()
    private val editedTexts = linkedMapOf<String, String>()
    private val learningChoices = linkedMapOf<String, LearningIntent>()

    /**
     * Computed once at construction, so drafts never change it. Every non-NONE badge passes the
     * badge test, so this counts rows that have a badge and a suggestion.
     */
    val aiPendingCount: Int = rows.count {
        (it.badge == SpeakerBadge.AI || it.badge.isVoiceprint() || it.badge.isPending) && it.hasSuggestion
    }

    fun learningDecision(rowId: String): LearningIntentDecision =
        ContactLearningIntentPolicy.decide(
            facts = learningFacts,
            markingAsContact = rowId in selectedContacts,
            contactId = selectedContacts[rowId]?.contactId,
        )

    fun showLearningIntent(rowId: String): Boolean =
        ContactLearningIntentPolicy.showsSelector(learningDecision(rowId))

    /**
     * Falls back to the policy default while the user has made no choice.
     */
    fun learningChoice(rowId: String): LearningIntent =
        learningChoices[rowId] ?: ContactLearningIntentPolicy.DEFAULT_INTENT

    /**
     * Returns the final per-row submission, or null when none applies.
     */
    fun learningSubmission(rowId: String): LearningIntentSubmission? =
        ContactLearningIntentPolicy.resolveSubmission(
            decision = learningDecision(rowId),
            userChoice = learningChoices[rowId],
        )

    /**
     * A stored choice survives editText but is cleared by selectContact.
     */
    fun setLearningChoice(rowId: String, intent: LearningIntent) {
        if (rowId !in rowsById) return
        learningChoices[rowId] = intent
    }

    fun confirm(rowId: String) {
        val row = rowsById[rowId] ?: return
        // Rows without a suggestion cannot be confirmed, so showConfirm and submitPlan never treat
        // them as confirmed.
        if (!row.hasSuggestion) return
        confirmedRowIds += rowId
    }

    fun editText(rowId: String, text: String) {
        val row = rowsById[rowId] ?: return
        selectedContacts.remove(rowId)
        val trimmed = text.trim()
        // A blank value, or one equal to the row label after trimming, clears the edit; for
        // example, label "Ann" with input " Ann " leaves no draft.
        if (trimmed.isEmpty() || trimmed == row.label.trim()) {
            editedTexts.remove(rowId)
        } else {
            editedTexts[rowId] = trimmed
        }
    }

    fun selectContact(rowId: String, contact: SpeakerContactSuggestion) {
        if (rowId !in rowsById) return
        // editText has to run first because it removes any existing contact; storing the contact
        // afterwards keeps it.
        editText(rowId, contact.name)
        selectedContacts[rowId] = contact
        // A contact selection starts a fresh link decision.
        learningChoices.remove(rowId)
    }

    fun selectedContact(rowId: String): SpeakerContactSuggestion? = selectedContacts[rowId]

    fun editedText(rowId: String): String? = editedTexts[rowId]

    /**
     * The confirm action is offered only while the row has a suggestion and no draft of any kind.
     */
    fun showConfirm(rowId: String): Boolean {
        val row = rowsById[rowId] ?: return false
        return row.hasSuggestion &&
            rowId !in confirmedRowIds &&
            rowId !in editedTexts &&
            rowId !in selectedContacts
    }

    /**
     * Learning choices alone do not count as drafts.
     */
    val hasDrafts: Boolean
        get() = confirmedRowIds.isNotEmpty() || editedTexts.isNotEmpty() || selectedContacts.isNotEmpty()

    fun submitPlan(): BatchSubmitPlan {
        val rawNames = linkedMapOf<String, String>()
        val contactLinks = linkedMapOf<String, ContactLinkAction>()
        val confirmNameIds = mutableListOf<String>()
        val confirmRoleIds = mutableListOf<String>()

        for (row in rows) {
            val editedText = editedTexts[row.rowId]
            val contact = selectedContacts[row.rowId]

            when {
                contact != null -> {
                    // A contact row whose submission resolves to null adds nothing, not even the
                    // rename.
                    val submission = learningSubmission(row.rowId) ?: continue
                    row.members.forEach { member ->
                        rawNames[member.speakerId] = contact.name
                        // Links are keyed by speaker, so a speaker in several contact rows ends
                        // with one link; apart from the correct-only case, the later row wins.
                        contactLinks.merge(
                            member.speakerId,
                            ContactLinkAction(contact.contactId, submission),
                        ) { previous, next ->
                            // A correct-only link for the same speaker is kept over later ones.
                            if (previous.submission == CORRECT_ONLY_SUBMISSION) {
                                previous
                            } else {
                                next
                            }
                        }
                    }
                }
                // Members whose trimmed current name already equals the edit are skipped, so
                // unchanged speakers produce no rename.
                editedText != null -> row.members.forEach { member ->
                    if (member.currentName.trim() != editedText) {
                        rawNames[member.speakerId] = editedText
                    }
                }
                // Confirmed speakers are split by label source; placeholder labels have nothing to
                // confirm.
                row.rowId in confirmedRowIds -> when (row.labelSource) {
                    SpeakerLabelSource.NAME -> row.members.forEach { confirmNameIds += it.speakerId }
                    SpeakerLabelSource.ROLE -> row.members.forEach { confirmRoleIds += it.speakerId }
                    SpeakerLabelSource.PLACEHOLDER -> Unit
                }
            }
        }

        // Every list and map here is filled while walking rows in input order.
        return BatchSubmitPlan(
            renames = rawNames,
            confirmNameSpeakerIds = confirmNameIds,
            confirmRoleSpeakerIds = confirmRoleIds,
            contactLinks = contactLinks,
        )
    }

    private companion object {
        val CORRECT_ONLY_SUBMISSION = LearningIntentSubmission.Express(LearningIntent.CORRECT_ONLY)
    }
}
