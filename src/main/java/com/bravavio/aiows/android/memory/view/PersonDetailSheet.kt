/*
 * Shows one contact in a bottom sheet (name, initial avatar, role, memory summary or profile) and
 * lets the user manage that contact's voice profile or remove the contact from memory. The sheet
 * first renders from its creation arguments, then polls contact details while the summary still
 * needs polling and reads voiceprint status alongside. A person view and a voice-management view
 * share one scroll view, switched by showingVoiceManagement, and the scroll viewport is re-sized
 * after each render. Async results are dropped when the binding was replaced or a generation
 * counter has moved on, and memory removal is tied to an account epoch token captured when the
 * view is created.
 */
package com.bravavio.aiows.android.memory.view

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.palette.ContactColorStore
import com.bravavio.aiows.android.common.palette.PersonColorPalette
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.SheetFigPersonDetailBinding
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.bean.ContactBean
import com.bravavio.aiows.android.memory.network.bean.VoiceprintEntryBean
import com.bravavio.aiows.android.memory.network.bean.computeContactSummaryStatus
import com.bravavio.aiows.android.memory.network.bean.hasKnownSummaryUpdateState
import com.bravavio.aiows.android.memory.network.bean.needsSummaryPolling
import com.bravavio.aiows.android.voiceprint.ContactVoiceProfilePolicy
import com.bravavio.aiows.android.voiceprint.VoiceprintRepository
import com.bravavio.aiows.android.voiceprint.VoiceprintSettingsStore
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Built only through newInstance, which stores every input in arguments, so the sheet can rebuild
 * its initial state from the Bundle alone.
 */
class PersonDetailSheet : BottomSheetDialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; callbacks compare against it to detect
     * a replaced or destroyed view.
     */
    private var _binding: SheetFigPersonDetailBinding? = null
    /**
     * Fails fast if used outside the view lifecycle, so async paths guard on _binding first.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * Runs only the delayed poll ticks; cancelPolling removes all of its callbacks at once.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Holds polling, voiceprint reads and voiceprint deletes, so clearing it in onPause drops an
     * in-flight delete's result too.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept apart from disposables so pausing does not cancel a memory-removal request; only
     * onDestroyView clears it.
     */
    private val visibilityRequests = CompositeDisposable()
    /**
     * Null until the first successful poll; while null, summary and removal eligibility come from
     * the creation arguments.
     */
    private var currentContact: ContactBean? = null
    private var pollAttempts = 0
    private var visibilityUpdatePending = false
    /**
     * Stays null unless memory management was requested and the gate had an owner fingerprint, and
     * while null removal is never offered.
     */
    private var visibilityEpoch: AccountEpochToken? = null
    private var showingVoiceManagement = false
    /**
     * Person-view scroll offset saved on entering voice management and restored on leaving it.
     */
    private var personScrollPosition = 0
    /**
     * Consumed by updateScrollViewport's restore step and then cleared to null.
     */
    private var pendingScrollPosition: Int? = null
    /**
     * Incremented for each voiceprint read, on delete and on view destruction, and a read's result
     * counts only if this value has not moved since it started.
     */
    private var voiceReadGeneration = 0
    /**
     * The voice delete state: voiceDeleting while the request runs, then voiceResultUnknown when
     * the outcome could not be confirmed, with voiceResult holding the message shown.
     */
    private var voiceDeleting = false
    private var voiceResultUnknown = false
    private var voiceResult: String? = null
    private var voiceEntry: VoiceprintEntryBean? = null
    private var voiceIsSelf = false
    private var timelineExpanded = false
    /**
     * Tracked so a second tap cannot open a second confirmation and so onDestroyView can dismiss
     * it.
     */
    private var voiceprintDeleteDialog: FigDialog? = null
    /**
     * Incremented by each updateScrollViewport call so only the latest call's deferred steps take
     * effect.
     */
    private var viewportGeneration = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = SheetFigPersonDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (dialog as? ComponentDialog)
            ?.onBackPressedDispatcher
            ?.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                // In voice management, back returns to the person view instead of closing the
                // sheet.
                override fun handleOnBackPressed() {
                    if (showingVoiceManagement) {
                        showVoiceManagement(false)
                    } else {
                        dismiss()
                    }
                }
            })
        // Without arguments nothing is rendered or loaded, and onResume also stops early because
        // the card id is then empty.
        val args = arguments ?: return
        if (args.getBoolean(ARG_MANAGE_MEMORY)) {
            val gate = AccountEpochGates.get(requireContext())
            // No owner fingerprint means no token is captured, which keeps canRemoveFromMemory
            // false for this view.
            visibilityEpoch = gate.snapshot().ownerFingerprint?.let(gate::capture)
            binding.personSheetRemoveMemory.setOnClickListener { confirmMemoryRemoval() }
        }
        // Missing or empty names show a dash so the header and avatar never get empty text.
        val name = args.getString(ARG_NAME).orEmpty().ifEmpty { "—" }
        binding.personSheetName.text = name
        val cardId = args.getString(ARG_CARD_ID).orEmpty()
        // currentContact is still null here, so this uses ARG_INITIAL_REMOVAL_ELIGIBLE.
        binding.personSheetRemoveMemory.visibility = if (canRemoveFromMemory(cardId)) View.VISIBLE else View.GONE

        // Avatar: stored palette colour for this contact when one exists, otherwise the default colour
        val colorIndex = if (cardId.isNotEmpty()) ContactColorStore.lookup(requireContext(), cardId) else -1
        binding.personSheetAvatar.setImageDrawable(
            if (colorIndex >= 0) InitialAvatarDrawable(name, PersonColorPalette.colorAt(colorIndex))
            else InitialAvatarDrawable(name),
        )

        val role = args.getString(ARG_ROLE).orEmpty()
        binding.personSheetRole.text = role
        // An empty role collapses its line rather than leaving a blank gap.
        binding.personSheetRole.visibility = if (role.isEmpty()) View.GONE else View.VISIBLE

        // Has-summary is passed as null when the key was never stored, keeping "unknown" apart
        // from false.
        renderInitialState(
            initialHasSummary = if (args.containsKey(ARG_INITIAL_HAS_SUMMARY))
                args.getBoolean(ARG_INITIAL_HAS_SUMMARY) else null,
            initialMeetingCount = args.getInt(ARG_INITIAL_MEETING_COUNT, 0),
            initialSummaryOrPlaceholder = args.getString(ARG_INITIAL_SUMMARY).orEmpty(),
            initialSummaryStale = args.getBoolean(ARG_INITIAL_SUMMARY_STALE, false),
            initialSummaryUpdateState = args.getString(ARG_INITIAL_UPDATE_STATE),
        )
        // The on-screen back button follows the same two-step rule as system back.
        binding.personSheetBack.setOnClickListener {
            if (showingVoiceManagement) showVoiceManagement(false) else dismiss()
        }
        binding.personSheetVoiceEntry.setOnClickListener { showVoiceManagement(true) }
        // Refresh only acts while a delete outcome is unknown and then forces a server read to
        // settle it.
        binding.personSheetVoiceRefresh.setOnClickListener {
            if (voiceResultUnknown) loadVoiceprintStatus(cardId, forceRefresh = true)
        }
        // onResume starts another read right after this one, which advances voiceReadGeneration so
        // this read's result is ignored if it arrives later.
        loadVoiceprintStatus(cardId)
    }

    /**
     * Entering voice management saves the person-view offset and opens at the top, and leaving
     * restores the saved offset, e.g. scrolled to 340 px, the voice view opens at 0 and back
     * returns to 340.
     */
    private fun showVoiceManagement(show: Boolean) {
        if (show) personScrollPosition = binding.personSheetScroll.scrollY
        showingVoiceManagement = show
        pendingScrollPosition = if (show) 0 else personScrollPosition
        renderVoiceprint()
    }

    /**
     * The sheet is forced fully expanded, then the scroll area is sized to its content.
     */
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        updateScrollViewport()
    }

    /**
     * Caps the scroll view at the smaller of 520 dp and 62% of the screen height, e.g. density
     * 2.75 and a 2400 px root gives min(1430, 1488) = 1430 px, so 900 px of content gets 900 px
     * and 2000 px gets 1430 px.
     */
    private fun updateScrollViewport() {
        val currentBinding = _binding ?: return
        val scrollView = currentBinding.personSheetScroll
        // A newer call makes this call's apply and restore steps return early.
        val generation = ++viewportGeneration
        // Read before the height reset so the offset survives the re-layout, with a pending mode
        // switch taking precedence.
        val targetScroll = pendingScrollPosition ?: scrollView.scrollY
        // Reset to wrap_content so the next layout measures the content's natural height.
        scrollView.layoutParams = scrollView.layoutParams.apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Runs after a layout at wrap_content, so the child's measuredHeight is its natural
        // height.
        fun apply() {
            if (_binding !== currentBinding || generation != viewportGeneration) return
            // Before the view is attached the root height can be 0, so the display height is used
            // instead.
            val screenHeight = scrollView.rootView.height.takeIf { it > 0 }
                ?: resources.displayMetrics.heightPixels
            val maxHeight = minOf(
                (520 * resources.displayMetrics.density).toInt(),
                (screenHeight * 0.62f).toInt(),
            )
            // Without a child, the cap itself is used as the height.
            val naturalHeight = scrollView.getChildAt(0)?.measuredHeight ?: maxHeight
            fun restore() {
                if (_binding !== currentBinding || generation != viewportGeneration) return
                (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
                scrollView.scrollTo(0, targetScroll)
                pendingScrollPosition = null
            }
            val measuredHeight = minOf(naturalHeight, maxHeight).coerceAtLeast(1)
            // Registered before the height change, so restore runs once on the layout caused by
            // the new height and the scroll offset is applied to the final size.
            scrollView.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                    ) {
                        // One-shot: removing itself keeps later layouts from re-applying an old
                        // scroll target.
                        view.removeOnLayoutChangeListener(this)
                        restore()
                    }
                },
            )
            scrollView.layoutParams = scrollView.layoutParams.apply { height = measuredHeight }
        }
        // Measures now only if the current layout is final; otherwise waits for the next layout
        // pass.
        if (scrollView.isLaidOut && !scrollView.isLayoutRequested) {
            apply()
        } else {
            scrollView.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        apply()
                    }
                },
            )
        }
    }

    /**
     * Redraws both modes from the voice and mode fields, so every state change just sets fields
     * and calls this.
     */
    private fun renderVoiceprint() {
        if (_binding == null) return
        binding.personSheetTitle.setText(
            if (showingVoiceManagement) R.string.profile_voice_entry
            else R.string.fig_memory_person_sheet_title,
        )
        // The voice entry appears only in the person view and only when the policy treats the
        // entry as manageable.
        binding.personSheetVoiceEntry.visibility = if (!showingVoiceManagement &&
            ContactVoiceProfilePolicy.isManageable(voiceEntry)
        ) View.VISIBLE else View.GONE
        // Re-evaluated because canRemoveFromMemory returns false in voice management and for the
        // user's own profile.
        binding.personSheetRemoveMemory.visibility = if (
            canRemoveFromMemory(arguments?.getString(ARG_CARD_ID).orEmpty())
        ) View.VISIBLE else View.GONE
        binding.personSheetVoiceprintRow.visibility = if (showingVoiceManagement) View.VISIBLE else View.GONE
        // Help and delete are hidden when the profile belongs to the user.
        binding.personSheetVoiceHelp.visibility = if (showingVoiceManagement && !voiceIsSelf) View.VISIBLE else View.GONE
        binding.personSheetVoiceprintDelete.visibility = if (showingVoiceManagement &&
            !voiceIsSelf && ContactVoiceProfilePolicy.isManageable(voiceEntry)
        ) View.VISIBLE else View.GONE
        // Delete stays disabled while a request runs or its outcome is unknown, so at most one
        // delete is outstanding.
        binding.personSheetVoiceprintDelete.isEnabled = !voiceDeleting && !voiceResultUnknown
        binding.personSheetVoiceResult.text = voiceResult
        binding.personSheetVoiceResult.visibility = if (showingVoiceManagement && voiceResult != null) View.VISIBLE else View.GONE
        binding.personSheetVoiceRefresh.visibility = if (showingVoiceManagement && voiceResultUnknown) View.VISIBLE else View.GONE
        // Voice management hides the summary and profile, while the person view redraws the
        // summary, which sizes the viewport itself, or, before any contact has loaded, shows the
        // row with its initial-argument text.
        if (showingVoiceManagement) {
            binding.personSheetSummaryRow.visibility = View.GONE
            binding.personSheetProfile.visibility = View.GONE
            binding.personSheetSummaryStale.visibility = View.GONE
            updateScrollViewport()
        } else {
            if (currentContact != null) renderSummaryRow()
            else {
                binding.personSheetSummaryRow.visibility = View.VISIBLE
                updateScrollViewport()
            }
        }
    }

    /**
     * Zipping makes the callback wait for loadCachedFirst as well, so contactsRecognitionEnabled
     * is read only after it completes, and the settings value itself is discarded.
     */
    private fun loadVoiceprintStatus(cardId: String, forceRefresh: Boolean = false) {
        // An empty card id gets no voice state, and the voice entry stays hidden.
        if (cardId.isEmpty()) return
        val generation = ++voiceReadGeneration
        val currentBinding = _binding ?: return
        disposables.add(
            MemoryRepository.subscribeUi(
                Single.zip(
                    VoiceprintSettingsStore.loadCachedFirst().subscribeOn(Schedulers.io()),
                    VoiceprintRepository.summary(!forceRefresh, true).subscribeOn(Schedulers.io()),
                ) { _, summary -> summary },
            ) { result ->
                if (_binding !== currentBinding || generation != voiceReadGeneration ||
                    result !is MemoryResult.Success
                ) return@subscribeUi
                val entry = VoiceprintRepository.entryFor(result.data, cardId)
                voiceEntry = entry
                // The profile counts as the user's own when the summary's self card id equals this
                // card id.
                voiceIsSelf = result.data.self?.contactCardId == cardId
                val details = buildList {
                    // Detail lines are joined by blank lines, and the recognition line is left out
                    // for the user's own profile or when that setting is null.
                    if (entry?.hasAny == true) add(getString(R.string.profile_voice_archived))
                    VoiceprintSettingsStore.contactsRecognitionEnabled
                        ?.takeUnless { voiceIsSelf }
                        ?.let {
                            // Disabled recognition takes precedence, then the entry's learning
                            // authorization picks allowed or not allowed.
                            add(getString(if (!it) R.string.profile_voice_disabled else if (entry?.learningAuthorized == true) R.string.profile_voice_allowed else R.string.profile_voice_not_allowed))
                        }
                    // Source meetings are listed only for a positive count, e.g. 3 yields the
                    // sources label followed by the plural text for 3.
                    entry?.meeting?.sourceCardCount?.takeIf { it > 0 }?.let {
                        add("${getString(R.string.profile_voice_sources)}: " +
                            AppLocaleResolver.quantityString(requireContext(), R.plurals.voiceprint_source_meetings, it, it))
                    }
                }
                binding.personSheetVoiceprintDetail.text = details.joinToString("\n\n")
                // Rebound on every successful read so the delete action always targets this
                // sheet's card id.
                binding.personSheetVoiceprintDelete.setOnClickListener { confirmDeleteVoiceprint(cardId) }
                // A delete with an unknown outcome counts as done once the entry is no longer manageable.
                if (voiceResultUnknown && !ContactVoiceProfilePolicy.isManageable(entry)) {
                    voiceDeleted()
                } else {
                    // A server read that still finds the entry settles the unknown outcome as not deleted.
                    if (voiceResultUnknown && forceRefresh) {
                        voiceResultUnknown = false
                        voiceResult = getString(R.string.profile_voice_failed)
                    }
                    renderVoiceprint()
                }
            },
        )
    }

    /**
     * A second tap while the confirmation is showing is ignored.
     */
    private fun confirmDeleteVoiceprint(cardId: String) {
        if (voiceprintDeleteDialog?.isShowing == true) return
        val configuration = resources.configuration
        // Stack the actions on narrow screens or with large fonts.
        val stackActions = configuration.screenWidthDp <= 360 || configuration.fontScale >= 1.5f
        voiceprintDeleteDialog = FigDialog.Builder(requireContext())
            .setStackedActions(stackActions)
            .setTitle(R.string.voiceprint_delete_confirm_title)
            .setMessage(R.string.profile_voice_delete_confirm)
            .setPrimaryAction(R.string.profile_voice_delete, FigDialog.ActionTone.DESTRUCTIVE) {
                deleteVoiceprint(cardId)
            }
            .setSecondaryAction(R.string.cancel)
            .setOnDismissListener { voiceprintDeleteDialog = null }
            .show()
    }

    /**
     * Shared end point for a confirmed delete, whether the server answered success or a forced
     * read no longer found a manageable entry.
     */
    private fun voiceDeleted() {
        // Drop any in-flight read and the cached summary before resetting the voice state.
        voiceReadGeneration++
        VoiceprintRepository.invalidateSummaryCache()
        voiceEntry = null
        voiceResultUnknown = false
        voiceResult = null
        ToastHelper.showMessage(requireContext(), R.string.profile_voice_deleted)
        // Posted on the activity's fragment manager with the card id so listeners outside this
        // sheet can refresh.
        requireActivity().supportFragmentManager.setFragmentResult(
            "person-voice-profile-changed",
            Bundle().apply { putString("contact-card-id", arguments?.getString(ARG_CARD_ID)) },
        )
        showVoiceManagement(false)
    }

    /**
     * The guard keeps a repeat tap from sending a second delete while one is running or
     * unresolved.
     */
    private fun deleteVoiceprint(cardId: String) {
        if (voiceDeleting || voiceResultUnknown) return
        voiceDeleting = true
        // Rendering before the request disables the delete button right away.
        renderVoiceprint()
        disposables.add(
            MemoryRepository.subscribeUi(VoiceprintRepository.delete(cardId)) { result ->
                if (_binding == null) return@subscribeUi
                voiceDeleting = false
                // Success ends in voiceDeleted, a definitive HTTP rejection shows the failed
                // message and allows retry, and any other result marks the outcome unknown and
                // forces a server read, which then either confirms the delete or reports it as
                // failed.
                if (result is MemoryResult.Success) {
                    voiceDeleted()
                } else if (result is MemoryResult.Failure &&
                    ContactVoiceProfilePolicy.isDefinitiveRejection(result.httpStatus)
                ) {
                    voiceResult = getString(R.string.profile_voice_failed)
                    renderVoiceprint()
                } else {
                    voiceResultUnknown = true
                    voiceResult = getString(R.string.profile_voice_unknown)
                    renderVoiceprint()
                    loadVoiceprintStatus(cardId, forceRefresh = true)
                }
            },
        )
    }

    /**
     * Reloads voice state on every resume, forcing a server read when a delete outcome was left
     * unknown by onPause.
     */
    override fun onResume() {
        super.onResume()
        val cardId = arguments?.getString(ARG_CARD_ID).orEmpty()
        if (cardId.isEmpty()) return
        loadVoiceprintStatus(cardId, forceRefresh = voiceResultUnknown)
        // Polling is skipped only for a loaded contact with no known update state and no polling
        // need; with no contact yet, it always polls.
        if (currentContact != null &&
            !currentContact!!.hasKnownSummaryUpdateState() &&
            !needsPolling(currentContact!!)
        ) {
            return
        }
        // Each resume gets a fresh budget of POLL_MAX_ATTEMPTS requests.
        pollAttempts = 0
        pollTick(cardId)
    }

    private fun needsPolling(contact: ContactBean): Boolean = contact.needsSummaryPolling()

    /**
     * cancelPolling also drops an in-flight delete's result, so a running delete is marked unknown
     * here and the next resume forces a server read to learn what happened.
     */
    override fun onPause() {
        super.onPause()
        if (voiceDeleting) {
            voiceDeleting = false
            voiceResultUnknown = true
            voiceResult = getString(R.string.profile_voice_unknown)
        }
        cancelPolling()
    }

    /**
     * Pending removal requests and voice reads are invalidated before the binding is cleared, so
     * their callbacks cannot reach a dead view.
     */
    override fun onDestroyView() {
        visibilityRequests.clear()
        visibilityUpdatePending = false
        visibilityEpoch = null
        voiceReadGeneration++
        cancelPolling()
        super.onDestroyView()
        voiceprintDeleteDialog?.dismiss()
        voiceprintDeleteDialog = null
        _binding = null
    }

    /**
     * A structured profile replaces the plain summary only for version 1 with content and an
     * update state other than "empty".
     */
    private fun renderSummaryRow() {
        if (showingVoiceManagement) return
        val profile = currentContact?.payload?.info?.personProfile
        val hasProfile = profile?.version == 1 &&
            profile.hasContent() &&
            currentContact?.relationshipDiagnosis?.summaryUpdateState != "empty"
        binding.personSheetProfile.visibility = if (hasProfile) View.VISIBLE else View.GONE
        if (hasProfile && profile != null) {
            PersonProfileViewBinder.bind(
                binding.personSheetProfile,
                profile,
                timelineExpanded,
            ) {
                // Toggling the timeline redraws the whole row so the binder sees the new expanded
                // flag.
                timelineExpanded = !timelineExpanded
                renderSummaryRow()
            }
        }
        binding.personSheetSummaryRow.visibility = if (hasProfile) View.GONE else View.VISIBLE
        // Runs even when the row is hidden, so the progress and stale hint stay in step with
        // currentContact.
        PersonSummaryViewBinder.apply(
            progress = binding.personSheetSummaryProgress,
            text = binding.personSheetSummary,
            staleHint = binding.personSheetSummaryStale,
            contact = currentContact,
        )
        updateScrollViewport()
    }

    /**
     * Shown only when every poll attempt ended without any contact, replacing the initial
     * placeholder text.
     */
    private fun renderUnresolved() {
        val currentBinding = _binding ?: return
        currentBinding.personSheetSummaryRow.visibility = View.VISIBLE
        currentBinding.personSheetSummaryProgress.visibility = View.GONE
        currentBinding.personSheetSummaryStale.visibility = View.GONE
        currentBinding.personSheetSummary.setText(R.string.fig_memory_contact_summary_unavailable)
        currentBinding.personSheetSummary.setTextColor(
            ContextCompat.getColor(currentBinding.root.context, R.color.color_text1),
        )
    }

    /**
     * Gives a summary state before the first poll returns, from the values the caller passed in.
     */
    private fun renderInitialState(
        initialHasSummary: Boolean?,
        initialMeetingCount: Int,
        initialSummaryOrPlaceholder: String,
        initialSummaryStale: Boolean,
        initialSummaryUpdateState: String?,
    ) {
        binding.personSheetSummaryRow.visibility = View.VISIBLE
        val initialStatus = computeContactSummaryStatus(
            hasSummary = initialHasSummary,
            meetingCount = initialMeetingCount,
            summary = initialSummaryOrPlaceholder,
            updateState = initialSummaryUpdateState,
        )
        PersonSummaryViewBinder.applyState(
            progress = binding.personSheetSummaryProgress,
            text = binding.personSheetSummary,
            staleHint = binding.personSheetSummaryStale,
            state = initialStatus,
            summaryText = initialSummaryOrPlaceholder,
            stale = initialSummaryStale,
            updateState = initialSummaryUpdateState,
        )
    }

    /**
     * The attempt is counted before the request, so failed or empty responses also use up the
     * budget, e.g. with 12 attempts a contact that never loads ends in renderUnresolved after the
     * twelfth response.
     */
    private fun pollTick(cardId: String) {
        if (_binding == null || pollAttempts >= POLL_MAX_ATTEMPTS) return
        pollAttempts++
        disposables.add(
            MemoryRepository.subscribeUi(MemoryRepository.getContactDetails(cardId)) { contactResult ->
                if (_binding == null) return@subscribeUi
                // Failed results and successes without a contact both fall through to the retry
                // scheduling below.
                val contact = (contactResult as? MemoryResult.Success)?.data?.contact
                if (contact != null) {
                    currentContact = contact
                    // Eligibility is recomputed because a loaded contact replaces the
                    // initial-argument flag.
                    binding.personSheetRemoveMemory.visibility =
                        if (canRemoveFromMemory(cardId)) View.VISIBLE else View.GONE
                    renderSummaryRow()
                    // Polling stops as soon as a loaded contact no longer needs it.
                    if (!needsPolling(contact)) return@subscribeUi
                }
                if (pollAttempts < POLL_MAX_ATTEMPTS) {
                    // The delay starts after each response, so ticks are 5 s apart plus request
                    // time.
                    pollHandler.postDelayed({ pollTick(cardId) }, POLL_INTERVAL_MS)
                } else if (currentContact == null) {
                    renderUnresolved()
                }
            },
        )
    }

    /**
     * Needs a context, a captured token still valid for the current account, a non-blank id, the
     * person view and a contact other than the user, and before any contact loads it falls back to
     * the initial eligibility argument.
     */
    private fun canRemoveFromMemory(cardId: String): Boolean {
        val context = context ?: return false
        val token = visibilityEpoch ?: return false
        if (cardId.isBlank() || showingVoiceManagement ||
            voiceIsSelf || !AccountEpochGates.get(context).isTokenValid(token)
        ) return false
        val contact = currentContact ?: return arguments?.getBoolean(ARG_INITIAL_REMOVAL_ELIGIBLE) == true
        // A loaded contact must match the card id, not be marked as self and not already be
        // removed.
        return contact.cardId == cardId &&
            contact.payload?.info?.isSelf != true &&
            contact.memoryRemoved != true
    }

    /**
     * Eligibility is checked when the dialog opens and again on confirm, because a poll or mode
     * switch can change it while the dialog is up.
     */
    private fun confirmMemoryRemoval() {
        val args = arguments ?: return
        val cardId = args.getString(ARG_CARD_ID) ?: return
        val token = visibilityEpoch ?: return
        val gate = AccountEpochGates.get(requireContext())
        if (visibilityUpdatePending || !canRemoveFromMemory(cardId)) return
        FigDialog.Builder(requireContext())
            .setTitle(R.string.memory_remove_person)
            .setMessage(R.string.memory_remove_person_explanation)
            .setPrimaryAction(R.string.memory_remove_action, FigDialog.ActionTone.DESTRUCTIVE) {
                if (visibilityUpdatePending || _binding == null || !canRemoveFromMemory(cardId)) return@setPrimaryAction
                visibilityUpdatePending = true
                // Disabling the button and setting the pending flag together block a second
                // removal until the response arrives.
                binding.personSheetRemoveMemory.isEnabled = false
                visibilityRequests.add(
                    MemoryRepository.subscribeUi(
                        MemoryRepository.setContactMemoryRemoved(cardId, true, token),
                    ) { result ->
                        if (_binding == null || !gate.isTokenValid(token)) return@subscribeUi
                        visibilityUpdatePending = false
                        binding.personSheetRemoveMemory.isEnabled = true
                        val data = (result as? MemoryResult.Success)?.data
                        // Only a response that echoes this card id with removed set counts as
                        // success, and anything else shows a failure toast with the button enabled
                        // again.
                        if (data?.contactId == cardId && data?.removed == true) {
                            // Unlike the voice-profile result, this goes to the parent fragment
                            // manager, so listeners must register there.
                            parentFragmentManager.setFragmentResult(
                                "person-memory-visibility-changed",
                                Bundle().apply { putString("removed-id", cardId) },
                            )
                            dismiss()
                        } else {
                            ToastHelper.showMessage(requireContext(), R.string.memory_visibility_failed)
                        }
                    },
                )
            }
            .setSecondaryAction(R.string.cancel)
            .show()
    }

    /**
     * Clears every request in disposables, including voiceprint reads and deletes, not only
     * polling.
     */
    private fun cancelPolling() {
        pollHandler.removeCallbacksAndMessages(null)
        disposables.clear()
    }

    companion object {
        /**
         * Together with POLL_MAX_ATTEMPTS this bounds polling to 12 requests about 5 s apart per
         * resume.
         */
        private const val POLL_INTERVAL_MS = 5_000L
        private const val POLL_MAX_ATTEMPTS = 12
        private const val ARG_CARD_ID = "arg_card_id"
        private const val ARG_MANAGE_MEMORY = "arg_manage_memory"
        private const val ARG_INITIAL_REMOVAL_ELIGIBLE = "arg_initial_removal_eligible"
        private const val ARG_NAME = "arg_name"
        private const val ARG_ROLE = "arg_role"
        private const val ARG_INITIAL_SUMMARY = "arg_initial_summary"
        private const val ARG_INITIAL_HAS_SUMMARY = "arg_initial_has_summary"
        private const val ARG_INITIAL_MEETING_COUNT = "arg_initial_meeting_count"
        private const val ARG_INITIAL_SUMMARY_STALE = "arg_initial_summary_stale"
        private const val ARG_INITIAL_UPDATE_STATE = "arg_initial_update_state"

        /**
         * hasSummary is stored only when non-null so the sheet can tell "unknown" from false,
         * while a null summaryUpdateState is stored as is and read back as null.
         */
        fun newInstance(
            cardId: String,
            name: String,
            role: String,
            summary: String,
            hasSummary: Boolean?,
            meetingCount: Int,
            summaryStale: Boolean,
            summaryUpdateState: String? = null,
            manageMemoryVisibility: Boolean = false,
            initialRemovalEligible: Boolean = false,
        ): PersonDetailSheet = PersonDetailSheet().apply {
            arguments = bundleOf(
                ARG_CARD_ID to cardId,
                ARG_MANAGE_MEMORY to manageMemoryVisibility,
                ARG_INITIAL_REMOVAL_ELIGIBLE to initialRemovalEligible,
                ARG_NAME to name,
                ARG_ROLE to role,
                ARG_INITIAL_SUMMARY to summary,
            ).also { args ->
                if (hasSummary != null) {
                    args.putBoolean(ARG_INITIAL_HAS_SUMMARY, hasSummary)
                }
                args.putInt(ARG_INITIAL_MEETING_COUNT, meetingCount)
                args.putBoolean(ARG_INITIAL_SUMMARY_STALE, summaryStale)
                args.putString(ARG_INITIAL_UPDATE_STATE, summaryUpdateState)
            }
        }
    }
}
