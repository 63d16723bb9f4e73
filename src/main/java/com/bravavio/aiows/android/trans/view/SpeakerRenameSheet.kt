/*
 * A bottom sheet for renaming a speaker: the user either types or picks a name and chooses whether
 * it applies to this line only or to all lines, or confirms an AI/voiceprint suggestion left
 * untouched in the field. The caller sets the public properties and callbacks before the view is
 * created, and onViewCreated reads them once. Radio taps, text edits and frequent-contact chip
 * taps change mode, selectedContact and learningChoice, then applySuggestionState recomputes the
 * hint, scope controls, learning selector and Save button from that state. Save checks that the
 * account owner captured at opening is unchanged, then calls onConfirmSuggestion or onConfirm with
 * a result callback that dismisses on success or unlocks the sheet on failure. The
 * frequent-contact subscription, popup and binding are released in onDestroyView.
 */
package com.bravavio.aiows.android.trans.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.BottomSheetScroll
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.databinding.SheetFigSpeakerRenameBinding
import com.bravavio.aiows.android.trans.edit.FrequentSpeakerChipsRenderer
import com.bravavio.aiows.android.trans.edit.FrequentSpeakersStore
import com.bravavio.aiows.android.trans.edit.SpeakerContactSuggestion
import com.bravavio.aiows.android.voiceprint.ContactLearningIntentPolicy
import com.bravavio.aiows.android.voiceprint.LearningIntent
import com.bravavio.aiows.android.voiceprint.LearningIntentDecision
import com.bravavio.aiows.android.voiceprint.LearningIntentFacts
import com.bravavio.aiows.android.voiceprint.LearningIntentSubmission
import io.reactivex.rxjava3.disposables.Disposable

/** Speaker rename sheet — apply-to-all vs this-line-only scope. */
class SpeakerRenameSheet : BottomSheetDialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; asynchronous callbacks check it before
     * touching views.
     */
    private var _binding: SheetFigSpeakerRenameBinding? = null
    /**
     * Throws when read after onDestroyView, so code that can run late uses _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * Put into the field at view creation and compared, trimmed, against the typed text to decide
     * whether the name changed.
     */
    var initialName: String = ""
    var draftMode: Boolean = false
    /**
     * When false, mode is forced to SINGLE_EDIT at view creation and both apply-to-all controls
     * stay disabled.
     */
    var canApplyToAll: Boolean = true
    /**
     * The "will update N segments" hint appears only in APPLY_TO_ALL mode and only when this is
     * above zero.
     */
    var affectedSegmentCount: Int = 0

    /** When false, the frequent-contact section is hidden. */
    var canLinkContact: Boolean = true

    /** Facts the learning-intent policy decides on. */
    var learningFacts: LearningIntentFacts = LearningIntentFacts.UNKNOWN

    /**
     * The AI/voiceprint suggestion for this speaker. When non-null and the name field is left
     * untouched, Save confirms this suggestion instead of starting a rename.
     */
    var suggestion: SpeakerSuggestion? = null

    /**
     * Receives the trimmed name, the scope, the picked contact (or null), the learning submission
     * and a result callback; true dismisses the sheet, false unlocks it for another try.
     */
    var onConfirm: ((String, SpeakerEditMode, SpeakerContactSuggestion?, LearningIntentSubmission?, (Boolean) -> Unit) -> Unit)? = null

    /**
     * Accepts the AI/voiceprint [suggestion] as-is; the callback reports whether it was saved.
     * Invoked only when [aiSuggestedLabel] is non-null.
     */
    var onConfirmSuggestion: ((onResult: (Boolean) -> Unit) -> Unit)? = null

    /**
     * Starts as APPLY_TO_ALL and is switched by the scope radios and their labels.
     */
    private var mode: SpeakerEditMode = SpeakerEditMode.APPLY_TO_ALL
    /**
     * True from setSaving(true) until the result callback reports failure; every input handler
     * returns early while it is set.
     */
    private var isSaving: Boolean = false
    private var infoPopup: SpeakerInfoPopup? = null
    /**
     * Last list emitted by FrequentSpeakersStore, replaced with an empty list when the account
     * owner no longer matches openingOwner.
     */
    private var frequentContacts: List<SpeakerContactSuggestion> = emptyList()
    /**
     * Set only by a chip tap and cleared by any text edit or by choosing single-line scope.
     */
    private var selectedContact: SpeakerContactSuggestion? = null
    /**
     * Null means the user has not chosen, so the policy's DEFAULT_INTENT is shown and
     * resolveSubmission receives null.
     */
    private var learningChoice: LearningIntent? = null
    private var suggestionsRequest: Disposable? = null

    /** Owner snapshot when the sheet opened — re-checked at Save time (fail-closed on swap). */
    private var openingOwner: AccountEpochToken? = null

    /** Whether the suggestion came from a voiceprint match, so its hint reads "recognized". */
    private val suggestedViaVoiceprint: Boolean
        get() = suggestion?.badge?.isVoiceprint() == true

    /**
     * Null when there is no suggestion; a non-null label also changes the Save label to "save
     * changes".
     */
    private val aiSuggestedLabel: String?
        get() = suggestion?.label

    /** Confirm path: a suggestion exists and the field still shows it. */
    private fun isUnmodifiedSuggestion(): Boolean {
        val suggested = aiSuggestedLabel?.trim() ?: return false
        // A blank suggestion never counts, and a picked contact means the user chose someone else.
        if (suggested.isEmpty() || selectedContact != null) return false
        // Both sides are trimmed, so a suggestion "Ana" with the field showing " Ana " still takes
        // the confirm path.
        return binding.speakerRenameInput.text?.toString()?.trim() == suggested
    }

    override fun onStart() {
        super.onStart()
        BottomSheetScroll.expand(dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = SheetFigSpeakerRenameBinding.inflate(inflater, container, false)
        return BottomSheetScroll.wrap(binding.root)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without onConfirm nothing can be saved, so a sheet created without it, for example one
        // recreated by the system with default properties, closes at once.
        if (onConfirm == null) {
            dismissAllowingStateLoss()
            return
        }
        if (!canApplyToAll) mode = SpeakerEditMode.SINGLE_EDIT

        binding.speakerRenameDraftHint.visibility = if (draftMode) View.VISIBLE else View.GONE
        // The text is filled before the TextWatcher is attached, so this initial fill does not
        // clear any contact or learning state.
        binding.speakerRenameInput.setText(initialName)
        binding.speakerRenameInput.setSelection(initialName.length)
        // Resizes the window for the keyboard and asks for the keyboard to be shown when the sheet
        // opens.
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
        )
        binding.root.isFocusableInTouchMode = true
        binding.root.requestFocus()

        binding.speakerRenameClose.setOnClickListener {
            // Closing is blocked mid-save so the result callback still finds a live sheet.
            if (!isSaving) dismiss()
        }
        // Scope controls are inert while an unmodified suggestion is being confirmed, so every
        // handler gates on `isUnmodifiedSuggestion()`.
        binding.speakerRenameRadioSingle.setOnClickListener {
            if (isSaving || isUnmodifiedSuggestion()) return@setOnClickListener
            // Switching to a single line drops the contact and learning choice, because only
            // apply-to-all may link a contact; chips are then re-rendered empty.
            mode = SpeakerEditMode.SINGLE_EDIT
            selectedContact = null
            learningChoice = null
            applyRadioState()
            renderFrequentChips()
            applySuggestionState()
        }
        binding.speakerRenameRadioApplyAll.setOnClickListener {
            if (isSaving || isUnmodifiedSuggestion() || !canApplyToAll) return@setOnClickListener
            // Returning to apply-to-all keeps the cleared contact; the user must tap a chip again.
            mode = SpeakerEditMode.APPLY_TO_ALL
            applyRadioState()
            renderFrequentChips()
        }
        binding.speakerRenameRadioSingleLabel.setOnClickListener {
            // Label taps repeat the radio's handler so both targets behave the same.
            if (isSaving || isUnmodifiedSuggestion()) return@setOnClickListener
            mode = SpeakerEditMode.SINGLE_EDIT
            selectedContact = null
            learningChoice = null
            applyRadioState()
            renderFrequentChips()
            applySuggestionState()
        }
        binding.speakerRenameRadioApplyAllLabel.setOnClickListener {
            if (isSaving || isUnmodifiedSuggestion() || !canApplyToAll) return@setOnClickListener
            mode = SpeakerEditMode.APPLY_TO_ALL
            applyRadioState()
            renderFrequentChips()
        }

        // The frequent-speaker radio row is not offered.
        binding.speakerRenameRadioFrequent.visibility = View.GONE
        binding.speakerRenameRadioFrequentLabel.visibility = View.GONE

        applyRadioState()

        // Captures the account owner once; chip taps, incoming contact lists and Save are all
        // checked against this snapshot.
        openingOwner = FrequentSpeakersStore.owner(requireContext())
        suggestionsRequest = FrequentSpeakersStore.observe(requireContext()) { contacts ->
            if (_binding == null) return@observe
            // If the account changed since opening, the incoming contacts are dropped instead of
            // shown.
            frequentContacts = if (openingOwner == FrequentSpeakersStore.owner(requireContext())) {
                contacts
            } else {
                emptyList()
            }
            renderFrequentChips()
        }

        // Sets the initial hint, scope controls and Save state before any user input.
        applySuggestionState()
        binding.speakerRenameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Runs on every edit, including the setText from a chip tap, and resets the contact
            // and learning choice before recomputing state.
            override fun afterTextChanged(s: Editable?) {
                if (isSaving) return
                selectedContact = null
                learningChoice = null
                applySuggestionState()
            }
        })

        // The learning choice can be changed until saving starts.
        binding.speakerRenameLearningIntent.setOnSelectedChanged { intent ->
            if (isSaving) return@setOnSelectedChanged
            // Stores the choice and re-binds the selector so it shows the new selection.
            learningChoice = intent
            applyLearningIntentState()
        }

        // Voiceprint matches read "recognized by voice"; any other suggestion reads "suggested by
        // AI".
        binding.speakerRenameAiHint.setText(
            if (suggestedViaVoiceprint) {
                R.string.fig_speaker_recognized_by_voice
            } else {
                R.string.fig_speaker_suggested_by_ai
            },
        )
        binding.speakerRenameAiHint.setOnClickListener {
            // Dismisses any open popup first so repeated taps leave only one showing.
            infoPopup?.dismiss()
            infoPopup = SpeakerInfoPopup(requireContext()).also { popup ->
                popup.showBody(
                    getString(
                        if (suggestedViaVoiceprint) {
                            R.string.fig_speaker_voiceprint_info
                        } else {
                            R.string.fig_speaker_suggested_info
                        },
                    ),
                )
                popup.showBelow(binding.speakerRenameAiHint)
            }
        }

        binding.speakerRenameSave.setOnClickListener {
            if (isSaving) return@setOnClickListener
            val currentOwner = openingOwner
            // A missing snapshot is treated the same as a changed owner, so the sheet closes
            // without saving.
            if (currentOwner == null || currentOwner != FrequentSpeakersStore.owner(requireContext())) {
                // The account changed since the sheet opened — dismiss without saving.
                dismiss()
                return@setOnClickListener
            }
            // Confirm path: the suggestion is accepted as-is, and the name, scope and contact are
            // not sent.
            if (isUnmodifiedSuggestion()) {
                val confirm = onConfirmSuggestion
                if (confirm == null) {
                    dismiss()
                    return@setOnClickListener
                }
                // Locks the sheet before invoking the callback, since the callback may report its
                // result at once.
                setSaving(true)
                confirm { saved ->
                    if (_binding == null) return@confirm
                    if (saved) {
                        dismiss()
                    } else {
                        setSaving(false)
                    }
                }
                return@setOnClickListener
            }
            val name = binding.speakerRenameInput.text.toString().trim()
            // A blank name is ignored; applySuggestionState normally keeps Save disabled in that
            // case anyway.
            if (name.isEmpty()) return@setOnClickListener
            val confirm = onConfirm
            if (confirm == null) {
                dismiss()
                return@setOnClickListener
            }
            setSaving(true)
            // The learning submission is resolved now, from the contact and choice present at the
            // moment of saving.
            confirm(name, mode, selectedContact, resolvedSubmission()) { saved ->
                if (_binding == null) return@confirm
                if (saved) {
                    dismiss()
                } else {
                    setSaving(false)
                }
            }
        }
    }

    /**
     * The decision depends on the caller's facts and on whether a contact is picked, so it changes
     * whenever selectedContact does.
     */
    private fun learningDecision(): LearningIntentDecision =
        ContactLearningIntentPolicy.decide(
            facts = learningFacts,
            markingAsContact = selectedContact != null,
            contactId = selectedContact?.contactId,
        )

    /** The learning-intent submission passed to [onConfirm] on save. */
    private fun resolvedSubmission(): LearningIntentSubmission? =
        ContactLearningIntentPolicy.resolveSubmission(learningDecision(), learningChoice)

    /** Shows the learning-intent selector only when the policy asks for it. */
    private fun applyLearningIntentState() {
        // Returns when the view is gone, because it can be reached from setSaving after
        // destruction.
        val view = _binding ?: return
        val decision = learningDecision()
        val showSelector = ContactLearningIntentPolicy.showsSelector(decision)
        view.speakerRenameLearningIntent.visibility = if (showSelector) View.VISIBLE else View.GONE
        if (showSelector) {
            view.speakerRenameLearningIntent.bind(
                contactName = selectedContact?.name,
                current = learningChoice ?: ContactLearningIntentPolicy.DEFAULT_INTENT,
            )
        }
    }

    /**
     * Central recompute called after every state change; the order matters because
     * isUnmodifiedSuggestion reads the current field text and selectedContact.
     */
    private fun applySuggestionState() {
        val view = _binding ?: return
        applyLearningIntentState()
        val unmodifiedSuggestion = isUnmodifiedSuggestion()
        view.speakerRenameAiHint.visibility = if (unmodifiedSuggestion) View.VISIBLE else View.GONE
        applyScopeControls(unmodifiedSuggestion)
        // Label priority: confirm beats draft "done", which beats "save changes" for a suggested
        // speaker, which beats plain rename.
        view.speakerRenameSave.setText(
            when {
                unmodifiedSuggestion -> R.string.fig_speaker_confirm
                draftMode -> R.string.meeting_editor_done
                aiSuggestedLabel != null -> R.string.fig_speaker_save_changes
                else -> R.string.fig_speaker_rename_save
            },
        )
        val typedName = view.speakerRenameInput.text?.toString()?.trim().orEmpty()
        // With initial "Bob", typing " Bob " or clearing the field counts as unchanged and
        // disables Save; picking a contact enables it even with the same name.
        val nameUnchanged = selectedContact == null && (
            typedName.isEmpty() || typedName == initialName.trim()
            )
        // An unmodified suggestion can always be confirmed; otherwise the name must have changed
        // or a contact must have been picked.
        view.speakerRenameSave.isEnabled = !isSaving && (
            unmodifiedSuggestion || !nameUnchanged
            )
        view.speakerRenameSave.alpha = if (view.speakerRenameSave.isEnabled) 1f else 0.45f
    }

    /** Scope controls are disabled while saving or while confirming a suggestion. */
    private fun applyScopeControls(unmodified: Boolean) {
        val view = _binding ?: return
        // Scope radios are usable only when not saving and not on the confirm path.
        val active = !isSaving && !unmodified
        for (control in listOf<View>(
            view.speakerRenameRadioSingle,
            view.speakerRenameRadioSingleLabel,
            view.speakerRenameRadioApplyAll,
            view.speakerRenameRadioApplyAllLabel,
        )) {
            control.isEnabled = active
            control.alpha = if (active) 1f else 0.45f
        }
        // Applied after the loop so apply-to-all stays disabled even when the loop just enabled
        // it.
        if (!canApplyToAll) {
            view.speakerRenameRadioApplyAll.isEnabled = false
            view.speakerRenameRadioApplyAllLabel.isEnabled = false
            view.speakerRenameRadioApplyAll.alpha = 0.45f
            view.speakerRenameRadioApplyAllLabel.alpha = 0.45f
        }
        view.speakerRenameClose.isEnabled = !isSaving
        view.speakerRenameClose.alpha = if (isSaving) 0.45f else 1f
    }

    private fun setSaving(saving: Boolean) {
        isSaving = saving
        applyScopeControls(isUnmodifiedSuggestion())
        // Back press and outside taps cannot close the sheet while a save is pending.
        isCancelable = !saving
        dialog?.setCanceledOnTouchOutside(!saving)
        _binding?.speakerRenameInput?.isEnabled = !saving
        _binding?.speakerRenameLearningIntent?.isEnabled = !saving
        // The controls above use safe calls so the cancelable flags are still updated when the
        // view is gone.
        val view = _binding ?: return
        val save = view.speakerRenameSave
        val progress = view.speakerRenameSaveProgress
        if (saving) {
            // Clears the label so only the progress indicator shows on the button.
            save.text = ""
            save.isEnabled = false
            progress.visibility = View.VISIBLE
        } else {
            // isSaving is already false here, so this restores the proper Save label and enabled
            // state.
            applySuggestionState()
            progress.visibility = View.GONE
        }
    }

    private fun renderFrequentChips() {
        // Only "apply to all" may link a contact.
        val eligible = canLinkContact && mode == SpeakerEditMode.APPLY_TO_ALL
        FrequentSpeakerChipsRenderer.render(
            container = binding.speakerRenameChipsContainer,
            section = binding.speakerRenameFrequentSection,
            items = if (eligible) frequentContacts else emptyList(),
        ) { contact ->
            if (isSaving || openingOwner != FrequentSpeakersStore.owner(requireContext())) return@render
            // setText fires afterTextChanged, which clears selectedContact, so the contact is
            // assigned only after the text is set.
            binding.speakerRenameInput.setText(contact.name)
            binding.speakerRenameInput.setSelection(contact.name.length)
            selectedContact = contact
            learningChoice = null
            applySuggestionState()
        }
    }

    /**
     * Sets the check images from mode and shows or hides the affected-segment hint.
     */
    private fun applyRadioState() {
        val single = binding.speakerRenameRadioSingle
        val applyAll = binding.speakerRenameRadioApplyAll

        single.setImageResource(
            if (mode == SpeakerEditMode.SINGLE_EDIT) {
                R.drawable.ic_fig_radio_checked
            } else {
                R.drawable.ic_fig_radio_unchecked
            },
        )
        applyAll.setImageResource(
            if (mode == SpeakerEditMode.APPLY_TO_ALL) {
                R.drawable.ic_fig_radio_checked
            } else {
                R.drawable.ic_fig_radio_unchecked
            },
        )

        val hint = binding.speakerRenameAffectedHint
        if (mode == SpeakerEditMode.APPLY_TO_ALL && affectedSegmentCount > 0) {
            // The count is passed twice, once to pick the plural form and once as the format
            // argument; for 3 the hint reads the plural form for 3.
            hint.text = AppLocaleResolver.quantityString(
                hint.context,
                R.plurals.fig_speaker_rename_will_update_segments,
                affectedSegmentCount,
                affectedSegmentCount,
            )
            hint.visibility = View.VISIBLE
        } else {
            hint.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops contact emissions so the observer does not run after the view is gone.
        suggestionsRequest?.dispose()
        suggestionsRequest = null
        infoPopup?.dismiss()
        infoPopup = null
        // Cleared last, so any callback that arrives later sees null and returns early.
        _binding = null
    }
}
