/*
 * Runs the Memory screen: a profile card with a name editor, plus People and Facts lists that load
 * page by page through cursors. Data arrives through MemoryRepository.subscribeUi callbacks. Each
 * callback first checks that the view still exists, and the list loaders also drop results from an
 * older load epoch. They then update the fragment's lists and flags and call bindPeople or
 * bindFacts. Those rebuild rows only when a content signature changes, and finish in
 * applyTabContentVisibility, which decides between list, empty state, skeleton and paging footer.
 * Restored contacts from an activity-scoped ViewModel stay pinned at the top until a loaded page
 * settles them. Fragment results from other sheets trigger voice-profile and contact reloads.
 */
package com.bravavio.aiows.android.memory.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider

import com.facebook.shimmer.ShimmerFrameLayout
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.SessionExpiryUiRuntime
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.Citation
import com.bravavio.aiows.android.common.palette.ContactColorStore
import com.bravavio.aiows.android.common.palette.PersonColorPalette
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentFigMemoryBinding
import com.bravavio.aiows.android.home.aichat.RelatedMeetingsSheet
import com.bravavio.aiows.android.home.view.NoteDetailActivity
import com.bravavio.aiows.android.memory.network.AboutYouCache
import com.bravavio.aiows.android.memory.network.AboutYouNameFailurePolicy
import com.bravavio.aiows.android.memory.network.FactGrouper
import com.bravavio.aiows.android.memory.network.MemoryPagingDedup
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.bean.AboutYouBean
import com.bravavio.aiows.android.memory.network.bean.ContactBean
import com.bravavio.aiows.android.memory.network.bean.isSummaryStale
import com.bravavio.aiows.android.memory.network.bean.summaryStatus
import com.bravavio.aiows.android.memory.network.bean.FactBean
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.voiceprint.VoiceprintRepository

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Locale

import kotlin.math.roundToInt

/**
 * The Memory tab: the About You card plus the paged People and Facts lists with their
 * loading, empty and failure states.
 */
class FigMemoryFragment : BaseFragment<FragmentFigMemoryBinding>() {

    /**
     * True while the name sheet is open; it blocks a second sheet, intro toggling, the profile
     * refresh on resume and the profile poll.
     */
    private var isEditing = false
    /**
     * Holds every repository subscription; onDestroyView clears it so pending loads stop once the
     * view is gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * Last profile applied to the card; showNameSheet reads its names so that the names after the
     * first one survive a rename.
     */
    private var aboutYou: AboutYouBean? = null
    /**
     * Expanded or collapsed state of the intro text; it outlives re-binds of the card and is
     * applied by applyIntroState.
     */
    private var introExpanded = false

    // Render gate for People/Facts: false until the first page of the list has loaded.
    private var contactsLoaded = false
    /**
     * The Facts skeleton and list visibility depend only on this flag, not on whether facts is
     * empty.
     */
    private var factsLoaded = false

    // Cursor paging: each load appends a page; scrolling near the end asks for the next one.
    // One load in flight per list; a null cursor stops paging until a reset.
    private val contacts = mutableListOf<ContactBean>()
    /**
     * Null means the next request starts from the first page; a restored contact also nulls it, to
     * force a fresh read.
     */
    private var contactsCursor: String? = null
    /**
     * Scroll paging only asks for another page while this is true, that is, while the last page
     * returned a non-null cursor.
     */
    private var contactsHasMore = false
    /**
     * Set for the whole time a request is in flight, and cleared only by a callback from the
     * current epoch.
     */
    private var contactsLoading = false
    /**
     * Set only when a next-page request fails; it stops automatic scroll paging until the footer
     * retry passes retry = true.
     */
    private var contactsPageFailed = false
    /**
     * Set when a reset fails while a restore refresh is pending; the footer retry then reruns a
     * silent reset instead of asking for the next page.
     */
    private var contactsRefreshFailed = false
    /**
     * Bumped by every reset; a callback whose captured epoch differs is dropped without touching
     * state.
     */
    private var contactsLoadEpoch = 0L
    /**
     * Restored contacts shown at the top of People until acknowledgePage reports them settled;
     * insertion order decides their order in addAll(0, values).
     */
    private val restoredContactsPendingById = LinkedHashMap<String, ContactBean>()
    /**
     * While true, next-page loads are refused; only a successful reset clears it.
     */
    private var restoreRefreshPending = false
    private val facts = mutableListOf<FactBean>()
    private var factsCursor: String? = null
    private var factsHasMore = false
    private var factsLoading = false
    private var factsPageFailed = false
    /**
     * Same epoch guard as contactsLoadEpoch, for facts requests.
     */
    private var factsLoadEpoch = 0L
    /**
     * Footer views are created in setupScrollPaging and nulled in onDestroyView, since they belong
     * to the view hierarchy.
     */
    private var peoplePageFooter: LinearLayout? = null
    private var factsPageFooter: LinearLayout? = null
    /**
     * Card ids of contacts with a confirmed voice profile; they drive the per-row voice label and
     * take part in the people render signature.
     */
    private var knownVoiceProfileIds = emptySet<String>()
    /**
     * Remaining profile polls; it is restored to MAX_PROFILE_POLLS whenever a result is not
     * generating.
     */
    private var profilePollsLeft = MAX_PROFILE_POLLS
    /**
     * Bumped when a voice profile changes, so that a summary read started earlier cannot overwrite
     * the newer state.
     */
    private var voiceProfileReadGeneration = 0

    /**
     * Inflates without attaching; BaseFragment attaches the root.
     */
    override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentFigMemoryBinding =
        { inflater, group, _ -> FragmentFigMemoryBinding.inflate(inflater, group, false) }

    /**
     * The order matters. setupScrollPaging creates the footers before any load renders them, and
     * applyPendingRestorations runs before the first contacts load, so pinned contacts make that
     * load silent.
     */
    override fun initView() {
        super.initView()
        setupTabSwitch()
        setupTopActions()
        setupEditMode()
        setupIntroToggle()
        setupScrollPaging()
        // Registered on the activity's fragment manager with the view lifecycle, so it is removed
        // with the view. Dropping the id first hides the stale label until the forced read
        // returns.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "person-voice-profile-changed",
            viewLifecycleOwner
        ) { _, bundle ->
            bundle.getString("contact-card-id")
                ?.let { contactId -> knownVoiceProfileIds = knownVoiceProfileIds - contactId }
            voiceProfileReadGeneration++
            bindPeople()
            // force = true passes false to VoiceprintRepository.summary, and the bumped generation
            // discards any read that started before this change.
            refreshVoiceProfileHints(force = true)
        }
        // Picks up restorations recorded while this view did not exist.
        applyPendingRestorations()
        // Results from sheets on the parent manager. A removal drops the contact from the list,
        // the pinned map, the shared results and an open search sheet. A restore marks a refresh
        // pending and stops paging.
        parentFragmentManager.setFragmentResultListener(
            "person-memory-visibility-changed",
            viewLifecycleOwner
        ) { _, bundle ->
            bundle.getString("removed-id")?.let { removedId ->
                contacts.removeAll { contact -> contact.cardId == removedId }
                restoredContactsPendingById.remove(removedId)
                // Without this, the activity-scoped results could pin the removed contact again on
                // the next applyPendingRestorations.
                restorationResults().forget(removedId)
                val searchSheet = childFragmentManager
                    .findFragmentByTag("MemorySearchSheet") as? MemorySearchSheet
                searchSheet?.contactWasRemoved(removedId)
                bindPeople()
            }
            bundle.getString("restored-id")?.let {
                restoreRefreshPending = true
                // Clearing the cursor and hasMore stops scroll paging from appending pages that
                // were read before the restore.
                contactsCursor = null
                contactsHasMore = false
                applyPendingRestorations()
            }
            // Runs for every result under this key, even when neither id is present. It stays
            // silent when rows are already on screen, so they remain until the new page replaces
            // them.
            loadContactsPage(reset = true, silent = contactsLoaded || contacts.isNotEmpty())
        }
        refreshVoiceProfileHints()
        // A cached profile is shown without a network call; only an empty cache fetches. Later
        // refreshes come from onResume, onHiddenChanged and the poll.
        AboutYouCache.get()?.let { applyAboutYou(it) } ?: refreshAboutYou()
        // Silent when pinned restored contacts are already present, so the reset does not clear
        // them off screen.
        loadContactsPage(reset = true, silent = contacts.isNotEmpty())
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows initView, which has already started the loads.
        if (firstResume) {
            firstResume = false
            return
        }
        // Skipped while the name sheet is open, so a refresh cannot re-render the card under it.
        if (!isEditing) refreshAboutYou()
        refreshActiveTabSilently()
    }

    /**
     * Refreshes only the visible tab, and silently once that tab has loaded, so rows stay on
     * screen.
     */
    private fun refreshActiveTabSilently() {
        if (peopleTabSelected) {
            refreshVoiceProfileHints()
            val removedSheet = parentFragmentManager.findFragmentByTag("RemovedPeopleSheet")
            val removedSheetOpen = removedSheet != null && removedSheet.isAdded
            // While the removed-people sheet is open, prior restores are not reconciled; this flag
            // becomes allowRestoredMemberMissing in acknowledgePage.
            loadContactsPage(reset = true, silent = contactsLoaded, reconcilePriorRestores = !removedSheetOpen)
            return
        }
        loadFactsPage(reset = true, silent = factsLoaded)
    }

    /**
     * Success caches and renders the profile, Unauthorized asks for reauthentication, and Failure
     * shows a toast and falls back to the cache.
     */
    private fun refreshAboutYou() {
        disposables.add(
            MemoryRepository.subscribeUi(MemoryRepository.getAboutYou()) { result ->
                if (view == null || !isAdded) return@subscribeUi
                when (result) {
                    is MemoryResult.Success -> {
                        AboutYouCache.put(result.data)
                        applyAboutYou(result.data)
                    }
                    MemoryResult.Unauthorized -> goToLogin()
                    is MemoryResult.Failure -> {
                        ToastHelper.showMessageSafe(requireActivity(), result.message)
                        // A failure must not leave the card in its skeleton: show the cached
                        // profile or an empty one; the placeholder is not cached.
                        applyAboutYou(AboutYouCache.get() ?: AboutYouBean())
                    }
                }
            }
        )
    }

    /**
     * Example: an empty summary with profileStatus "generating" shows the generating line and
     * schedules a poll; an empty summary with any other status shows the empty prompt.
     */
    private fun applyAboutYou(about: AboutYouBean) {
        aboutYou = about
        val name = about.names?.firstOrNull().orEmpty()
        mBinding.introName.text = name
        // Posted because the row has width 0 before layout, and adaptIntroNameRow returns early on
        // 0.
        mBinding.introNameRow.post { if (view != null) adaptIntroNameRow() }
        val summary = about.summary.orEmpty()
        val generating =
            summary.isBlank() && about.profileStatus == "generating"
        applyInitialAvatar(mBinding.introAvatar, name)
        val role = about.professionalRole?.trim().orEmpty()
        mBinding.introRole.text = role
        mBinding.introRole.visibility = if (role.isNotEmpty()) View.VISIBLE else View.GONE
        mBinding.introText.text = summary.takeIf { it.isNotBlank() }.orEmpty()
        // Re-applies the line clamp and arrow for the new text, without animation.
        applyIntroState(animate = false)
        // Called after the role is set, because an empty profile hides the role again here.
        applyIntroEmptyState(summary.isNullOrBlank(), generateInProgress = generating)
        scheduleProfilePollIfGenerating(generating)
    }

    /**
     * Removes any queued poll first, so at most one is pending. Each poll refreshes the profile,
     * which calls back here. With 5 polls at 2000 ms, a profile stuck in generating gets about 10
     * s of re-fetches, then stops until a non-generating result resets the count.
     */
    private fun scheduleProfilePollIfGenerating(generating: Boolean) {
        mBinding.root.removeCallbacks(profilePollRunnable)
        if (!generating) {
            profilePollsLeft = MAX_PROFILE_POLLS
            return
        }
        if (profilePollsLeft <= 0) return
        profilePollsLeft--
        // Bounded re-polling while the profile summary is still being generated.
        mBinding.root.postDelayed(profilePollRunnable, PROFILE_POLL_INTERVAL_MS)
    }

    /** Initial-letter avatar in the first palette colour. */
    private fun applyInitialAvatar(view: ImageView, name: String) {
        // A blank name shows "?" as the initial.
        val text = name.ifEmpty { "?" }
        // The profile avatar always uses palette colour 0, while people rows use a stored
        // per-contact index.
        val color = PersonColorPalette.COLORS[0]
        view.setImageDrawable(InitialAvatarDrawable(text, color))
    }

    private fun setupEditMode() {
        // When the name and the Edit button don't fit side by side, the row stacks them
        // vertically. Re-evaluated on every layout pass of the row.
        mBinding.introNameRow.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (view != null) adaptIntroNameRow()
        }
        mBinding.editButton.setOnClickListener {
            showNameSheet()
        }
    }

    /**
     * Example at density 2: name 300 px, Edit label 60 px + 80 px, gap 16 px gives 456 px; against
     * 400 px available the row stacks. Layout params change only when they differ, because setting
     * them requests another layout that fires the listener again.
     */
    private fun adaptIntroNameRow() {
        val row = mBinding.introNameRow
        val rowWidthPx = row.width
        if (rowWidthPx == 0) return
        val density = resources.displayMetrics.density
        val editWidthPx =
            mBinding.introEditLabel.paint
                .measureText(mBinding.introEditLabel.text.toString()) + 40 * density
        val nameWidthPx =
            mBinding.introName.paint
                .measureText(mBinding.introName.text.toString())
        val gapPx = (8 * density).toInt()
        val availablePx = rowWidthPx - row.paddingLeft - row.paddingRight
        val stack = nameWidthPx + gapPx + editWidthPx > availablePx

        val wantedOrientation =
            if (stack) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Written only on change, so the layout listener does not loop.
        if (row.orientation != wantedOrientation) row.orientation = wantedOrientation

        (mBinding.introName.layoutParams as LinearLayout.LayoutParams).let { lp ->
            val wantedWidth = if (stack) LinearLayout.LayoutParams.MATCH_PARENT else 0
            val wantedWeight = if (stack) 0f else 1f
            if (lp.width != wantedWidth || lp.weight != wantedWeight) {
                lp.width = wantedWidth
                lp.weight = wantedWeight
                mBinding.introName.layoutParams = lp
            }
        }
        (mBinding.editButton.layoutParams as LinearLayout.LayoutParams).let { lp ->
            val wantedStart = if (stack) 0 else gapPx
            val wantedTop = if (stack) gapPx else 0
            if (lp.marginStart != wantedStart || lp.topMargin != wantedTop) {
                lp.marginStart = wantedStart
                lp.topMargin = wantedTop
                mBinding.editButton.layoutParams = lp
            }
        }
    }

    // Edit opens the name sheet; saving replaces the first name and keeps the other known names.
    private fun showNameSheet() {
        // Guards against a double tap opening two sheets; onClosed resets the flag.
        if (isEditing) return
        isEditing = true
        val sheet = AboutYouNameSheet.newInstance(mBinding.introName.text.toString())
        sheet.onClosed = { isEditing = false }
        // Example: names ["A", "B", "C"] saved as "X" become ["X", "B", "C"]; with no names the
        // list is just ["X"].
        sheet.onSave = { newName ->
            val tail = aboutYou?.names?.drop(1) ?: emptyList()
            commitNameChange(listOf(newName) + tail, sheet)
        }
        sheet.showSafe(parentFragmentManager, "AboutYouNameSheet")
    }

    /**
     * The sheet is told the outcome through resolveSave in every branch. A failure that
     * AboutYouNameFailurePolicy rejects by code is reported as nameRejected, and no toast is shown
     * for it.
     */
    private fun commitNameChange(names: List<String>, sheet: AboutYouNameSheet) {
        disposables.add(
            MemoryRepository.subscribeUi(MemoryRepository.updateAboutYou(names)) { result ->
                if (view == null || !isAdded) return@subscribeUi
                when (result) {
                    is MemoryResult.Success -> {
                        // Caches and renders the server's returned profile, not the submitted
                        // names.
                        AboutYouCache.put(result.data)
                        applyAboutYou(result.data)
                        sheet.resolveSave(success = true)
                    }
                    MemoryResult.Unauthorized -> {
                        sheet.resolveSave(success = false)
                        goToLogin()
                    }
                    is MemoryResult.Failure -> {
                        val rejected = AboutYouNameFailurePolicy.isRejected(result.code)
                        sheet.resolveSave(success = false, nameRejected = rejected)
                        if (!rejected) ToastHelper.showMessageSafe(requireActivity(), result.message)
                    }
                }
            }
        )
    }

    /**
     * Starts on People without animation. A tab tap reloads that tab from the first page, silently
     * when it has already loaded.
     */
    private fun setupTabSwitch() {
        applyTabState(peopleSelected = true, animate = false)
        mBinding.peopleTab.setOnClickListener {
            applyTabState(peopleSelected = true, animate = true)
            // An explicit tap on People reconciles prior restores, which the resume path skips
            // while the removed-people sheet is open.
            loadContactsPage(reset = true, silent = contactsLoaded, reconcilePriorRestores = true)
        }
        mBinding.factsTab.setOnClickListener {
            applyTabState(peopleSelected = false, animate = true)
            loadFactsPage(reset = true, silent = factsLoaded)
        }
    }

    /**
     * Cancels any running indicator animation first, so quick taps end at the last tab; the
     * indicator sits at 0 or 82 dp.
     */
    private fun applyTabState(peopleSelected: Boolean, animate: Boolean) {
        peopleTabSelected = peopleSelected
        val ctx = requireContext()
        val targetX = if (peopleSelected) 0f else dp(82).toFloat()
        mBinding.tabIndicator.animate().cancel()
        if (animate) {
            mBinding.tabIndicator.animate()
                .translationX(targetX)
                .setDuration(220L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        } else {
            mBinding.tabIndicator.translationX = targetX
        }
        val active = ContextCompat.getColor(ctx, R.color.white)
        val inactive = ContextCompat.getColor(ctx, R.color.color_fig_tab_text_inactive)
        mBinding.peopleTabText.setTextColor(if (peopleSelected) active else inactive)
        mBinding.factsTabText.setTextColor(if (peopleSelected) inactive else active)
        applyTabContentVisibility()
    }

    /**
     * Read by the visibility, footer and failure paths to decide which tab's views may appear.
     */
    private var peopleTabSelected = true

    /**
     * Shows the active tab's list, empty state or skeleton; a list still loading its first
     * page shows the skeleton.
     */
    private fun applyTabContentVisibility() {
        // "Empty" needs a finished first load; before that the skeleton shows instead of the empty
        // state.
        val peopleEmpty = contactsLoaded && contacts.isEmpty()
        val factsEmpty = factsLoaded && facts.isEmpty()
        if (peopleTabSelected) {
            // People rows show whenever contacts has entries, even before the first load, so
            // pinned restored contacts appear at once; facts rows wait for factsLoaded.
            mBinding.peopleList.visibility = if (contacts.isNotEmpty()) View.VISIBLE else View.GONE
            mBinding.peopleEmptyContainer.visibility = if (peopleEmpty) View.VISIBLE else View.GONE
            setSkeletonVisible(mBinding.peopleSkeleton.root, !contactsLoaded && contacts.isEmpty())
            mBinding.factsList.visibility = View.GONE
            mBinding.factsEmptyContainer.visibility = View.GONE
            setSkeletonVisible(mBinding.factsSkeleton.root, false)
        } else {
            mBinding.peopleList.visibility = View.GONE
            mBinding.peopleEmptyContainer.visibility = View.GONE
            setSkeletonVisible(mBinding.peopleSkeleton.root, false)
            mBinding.factsList.visibility = if (factsLoaded && !factsEmpty) View.VISIBLE else View.GONE
            mBinding.factsEmptyContainer.visibility = if (factsEmpty) View.VISIBLE else View.GONE
            setSkeletonVisible(mBinding.factsSkeleton.root, !factsLoaded)
        }
        // The notice shows only on the People tab and only while the people list is visible.
        mBinding.peopleMissingNotice.visibility =
            if (peopleTabSelected && mBinding.peopleList.visibility == View.VISIBLE) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // The removed-people entry belongs to the People tab only.
        mBinding.removedPeopleEntry.visibility = if (peopleTabSelected) View.VISIBLE else View.GONE
        // Footer visibility depends on the selected tab, so the footers are re-rendered with every
        // visibility change.
        renderPageFooters()
    }

    /**
     * Switches between the summary with its toggle and two skeleton lines with a prompt.
     */
    private fun applyIntroEmptyState(isEmpty: Boolean, generateInProgress: Boolean = false) {
        mBinding.introText.visibility = if (isEmpty) View.GONE else View.VISIBLE
        mBinding.introToggle.visibility = if (isEmpty) View.GONE else View.VISIBLE
        mBinding.introEmptySkeleton1.visibility = if (isEmpty) View.VISIBLE else View.GONE
        mBinding.introEmptySkeleton2.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // A profile being generated shows the waiting line instead of the empty prompt.
        mBinding.introEmptyPrompt.visibility = if (isEmpty) View.VISIBLE else View.GONE
        mBinding.introEmptyPrompt.setText(
            if (generateInProgress) {
                R.string.fig_memory_intro_generating
            } else {
                R.string.fig_memory_intro_empty_prompt
            }
        )
        // No role line without a profile.
        if (isEmpty) {
            mBinding.introRole.visibility = View.GONE
        }
    }

    /**
     * Shimmer runs only while the skeleton is visible.
     */
    private fun setSkeletonVisible(skeletonRoot: ShimmerFrameLayout, visible: Boolean) {
        skeletonRoot.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) skeletonRoot.startShimmer() else skeletonRoot.stopShimmer()
    }

    private fun setupTopActions() {
        mBinding.searchButton.setOnClickListener { openMemorySearch() }
        // Entry to the sheet listing people removed from memory.
        mBinding.removedPeopleEntry.setOnClickListener {
            // Shown on the parent manager under the same tag that refreshActiveTabSilently looks
            // up.
            RemovedPeopleSheet().showSafe(parentFragmentManager, "RemovedPeopleSheet")
        }
        mBinding.peopleInfoButton.setOnClickListener {
            HowPeopleWorksSheet().showSafe(childFragmentManager, "HowPeopleWorksSheet")
        }
    }

    // Search sheet seeded with the loaded contacts and facts; picks open the detail sheets.
    private fun openMemorySearch() {
        // The sheet gets copies of both lists, so later paging or removals do not change its seed.
        val sheet = MemorySearchSheet()
        sheet.seed(contacts.toList(), facts.toList())
        // Uses the same arguments as a row tap in bindPeople, under a different tag; the last
        // argument is true only for contacts that are neither self nor removed from memory.
        sheet.onPerson = { contact ->
            PersonDetailSheet.newInstance(
                contact.cardId,
                contact.displayName(),
                "",
                contact.summaryOrEmpty(),
                contact.relationshipDiagnosis?.hasSummary,
                contact.meetingCount(),
                contact.isSummaryStale(),
                contact.relationshipDiagnosis?.summaryUpdateState,
                true,
                contact.payload?.info?.isSelf != true &&
                    contact.memoryRemoved != true
            ).showSafe(parentFragmentManager, "PersonDetailFromSearch")
        }
        // Example: person "Ana" and meeting "Weekly sync" give "Ana · Weekly sync"; blank parts
        // are dropped, and with both blank the subtitle is "".
        sheet.onFact = { fact ->
            val subtitle = listOf(fact.person.orEmpty(), fact.sourceMeeting?.title.orEmpty())
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            FactDetailSheet.newInstance(
                factTexts = listOf(fact.fact.orEmpty()),
                subtitle = subtitle,
                timeText = RelativeTimeFormatter.format(requireContext(), fact.occurredAt),
                sourceMeetingCardId = fact.sourceMeeting?.cardId
            ).showSafe(childFragmentManager, "FactDetailFromSearch")
        }
        // The search sheet hands unauthorized results back so that reauthentication goes through
        // the same path.
        sheet.onUnauthorized = { goToLogin() }
        sheet.showSafe(childFragmentManager, "MemorySearchSheet")
    }

    /**
     * Shows the shared "feature in progress" message.
     */
    private fun toastFeatureInProgress() {
        ToastHelper.showMessage(
            requireContext(),
            R.string.fig_common_feature_in_progress
        )
    }

    /**
     * The arrow and the whole card run the same toggle, which does nothing while the name sheet is
     * open.
     */
    private fun setupIntroToggle() {
        applyIntroState(false)
        val toggle = {
            if (!isEditing) {
                introExpanded = !introExpanded
                applyIntroState(animate = true)
            }
        }
        mBinding.introToggle.setOnClickListener { toggle() }
        // The whole card toggles the intro as well.
        ClickEffectUtils.playClickEffect90(mBinding.introCard)
        mBinding.introCard.setOnClickListener { toggle() }
    }

    /**
     * Collapsed shows 4 lines with the arrow at 180°; expanded removes the limit and turns the
     * arrow to 0°.
     */
    private fun applyIntroState(animate: Boolean) {
        mBinding.introText.maxLines = if (introExpanded) Integer.MAX_VALUE else 4
        val targetRotation = if (introExpanded) 0f else 180f
        mBinding.introToggle.animate().cancel()
        if (animate) {
            mBinding.introToggle.animate()
                .rotation(targetRotation)
                .setDuration(220L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        } else {
            mBinding.introToggle.rotation = targetRotation
        }
    }

    /**
     * Attach a paging footer directly after a tab's item container. It is never added as an item,
     * so adding pages before it cannot insert/clear above it.
     */
    private fun attachFooterAfter(container: View): LinearLayout {
        val footer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        }
        val parent = container.parent as LinearLayout
        parent.addView(footer, parent.indexOfChild(container) + 1)
        return footer
    }

    /** Near-end paging trigger for the visible list. */
    private fun setupScrollPaging() {
        peoplePageFooter = attachFooterAfter(mBinding.peopleList)
        factsPageFooter = attachFooterAfter(mBinding.factsList)
        renderPageFooters()
        mBinding.contentScroll.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
                val child = v.getChildAt(0) ?: return@OnScrollChangeListener
                val nearEnd = scrollY + v.height >= child.height - dp(48)
                if (!nearEnd) return@OnScrollChangeListener
                when {
                    mBinding.peopleList.visibility == View.VISIBLE && contactsHasMore &&
                        !contactsLoading && !contactsPageFailed -> loadContactsPage(reset = false)
                    mBinding.factsList.visibility == View.VISIBLE && factsHasMore &&
                        !factsLoading && !factsPageFailed -> loadFactsPage(reset = false)
                }
            }
        )
    }
    /**
     * The people footer appears once anything is listed, the facts footer only after facts loaded.
     * The people retry reruns a silent reset after a refresh failure, and otherwise asks for the
     * next page with retry set to bypass the failed-page guard.
     */
    private fun renderPageFooters() {
        if (view == null || !isAdded) return
        val peopleLoading = contactsLoading
        val factsLoading = factsLoading
        val peopleFailed = contactsPageFailed || contactsRefreshFailed
        val factsFailed = factsPageFailed
        renderPageFooter(
            footer = peoplePageFooter,
            showFooter = peopleTabSelected && (contactsLoaded || contacts.isNotEmpty()),
            loading = peopleLoading,
            failed = peopleFailed
        ) {
            loadContactsPage(
                reset = contactsRefreshFailed,
                silent = contactsRefreshFailed,
                retry = true
            )
        }
        renderPageFooter(
            footer = factsPageFooter,
            showFooter = !peopleTabSelected && factsLoaded,
            loading = factsLoading,
            failed = factsFailed
        ) { loadFactsPage(reset = false, retry = true) }
    }

    /**
     * Rebuilt from scratch on each call. A failure shows the retry text even while loading,
     * loading alone shows a 24 dp spinner, and with neither the footer is hidden.
     */
    private fun renderPageFooter(
        footer: LinearLayout?,
        showFooter: Boolean,
        loading: Boolean,
        failed: Boolean,
        retry: () -> Unit
    ) {
        val container = footer ?: return
        container.removeAllViews()
        container.visibility = if (showFooter && (loading || failed)) View.VISIBLE else View.GONE
        if (container.visibility != View.VISIBLE) return
        if (failed) {
            container.addView(
                TextView(requireContext()).apply {
                    setText(R.string.home_page_retry)
                    textSize = 14f
                    gravity = Gravity.CENTER
                    minHeight = dp(48)
                    setTextColor(ContextCompat.getColor(context, R.color.wave_color))
                    tag = "memory.page-retry"
                    setOnClickListener { retry() }
                }
            )
        } else {
            container.addView(ProgressBar(requireContext()), LinearLayout.LayoutParams(dp(24), dp(24)))
        }
    }

    /**
     * Activity-scoped ViewModel, so pending restorations outlive this view and are visible to
     * anything using the same activity's provider.
     */
    private fun restorationResults(): MemoryRestorationResults =
        ViewModelProvider(requireActivity())[MemoryRestorationResults::class.java]

    /** Puts the pending restored contacts held by the activity-scoped results at the top of the list. */
    private fun applyPendingRestorations() {
        // Only entries accepted by the current account's token check are returned.
        val pending = restorationResults()
            .pending(AccountEpochGates.get(requireContext())::isTokenValid)
        // Replaces the pinned set wholesale. Example: pinned {a} and pending [b]: a leaves the
        // list until a server page brings it back, and b moves to the top.
        if (pending.isEmpty() && restoredContactsPendingById.isEmpty()) return
        contacts.removeAll { it.cardId in restoredContactsPendingById }
        restoredContactsPendingById.clear()
        if (pending.isNotEmpty()) {
            // Paging waits for a reset that includes the restored contacts.
            restoreRefreshPending = true
        }
        pending.forEach { restoredContactsPendingById[it.cardId] = it }
        contacts.removeAll { it.cardId in restoredContactsPendingById }
        contacts.addAll(0, restoredContactsPendingById.values)
        bindPeople()
    }

    private fun hasKnownVoiceProfile(contactId: String) = contactId in knownVoiceProfileIds

    /**
     * Failures and results of non-success types are ignored, so the previous set of ids stays in
     * use.
     */
    private fun refreshVoiceProfileHints(force: Boolean = false) {
        val generation = voiceProfileReadGeneration
        disposables.add(MemoryRepository.subscribeUi(VoiceprintRepository.summary(!force)) { result ->
            if (view == null || !isAdded || result !is MemoryResult.Success) return@subscribeUi
            // Drops a read that was overtaken by a profile change after it started.
            if (generation == voiceProfileReadGeneration) {
                knownVoiceProfileIds = VoiceprintRepository.confirmedProfileContactIds(result.data)
                bindPeople()
            }
        })
    }

    // Loaders are epoch-guarded: a reset bumps the epoch so a page still in flight from an
    // older load can never append stale rows. A silent reset keeps the current rows on screen.
    private fun loadContactsPage(
        reset: Boolean,
        silent: Boolean = false,
        retry: Boolean = false,
        reconcilePriorRestores: Boolean = false
    ) {
        // Only next-page loads are refused here. A reset always proceeds, even over a request in
        // flight, whose result the epoch bump then discards.
        if (!reset && (restoreRefreshPending || contactsLoading || (contactsPageFailed && !retry))) return
        contactsPageFailed = false
        // Pinned restored contacts make any failure silent, so they are neither cleared nor
        // covered by the failure view.
        val silentRetry = silent || restoredContactsPendingById.isNotEmpty()
        val cursor = if (reset) null else contactsCursor
        if (reset) {
            contactsRefreshFailed = false
            contactsLoadEpoch++
            if (!silent) {
                contacts.clear()
                contactsCursor = null
                contactsHasMore = false
                contactsLoaded = false
            }
        }
        val epoch = contactsLoadEpoch
        contactsLoading = true
        renderPageFooters()
        disposables.add(
            MemoryRepository.subscribeUi(MemoryRepository.getContacts(cursor)) { result ->
                if (view == null || !isAdded || epoch != contactsLoadEpoch) return@subscribeUi
                contactsLoading = false
                when (result) {
                    is MemoryResult.Success -> {
                        if (reset) {
                            // A silent reset clears here, at success, so the old rows are swapped
                            // for new ones in a single bind.
                            contacts.clear()
                            restoreRefreshPending = false
                            contactsRefreshFailed = false
                        }
                        // Removes pinned ids before merging, so each one appears once, at the top.
                        contacts.removeAll { it.cardId in restoredContactsPendingById }
                        val page = result.data
                        if (restoredContactsPendingById.isNotEmpty()) {
                            // acknowledgePage returns the restored contacts still pending after
                            // this page; only those stay pinned.
                            val stillPending = restorationResults()
                                .acknowledgePage(
                                    returnedCardIds = page.items.map(ContactBean::cardId).toSet(),
                                    hasNextPage = page.nextCursor != null,
                                    isInitialPage = reset,
                                    allowRestoredMemberMissing = reconcilePriorRestores,
                                    isCurrentResult = AccountEpochGates.get(requireContext())::isTokenValid
                                )
                            restoredContactsPendingById.clear()
                            stillPending.forEach { restoredContactsPendingById[it.cardId] = it }
                        }
                        contacts.addAll(page.items)
                        contacts.addAll(0, restoredContactsPendingById.values)
                        // Dedup goes by cardId through MemoryPagingDedup, and the list is
                        // rewritten only when its size changes.
                        dedupInPlace(contacts) { it.cardId } // boundary dup across pages
                        contactsCursor = page.nextCursor
                        // A null cursor ends paging until the next reset.
                        contactsHasMore = page.nextCursor != null
                        contactsLoaded = true
                        bindPeople()
                    }
                    MemoryResult.Unauthorized -> goToLogin()
                    is MemoryResult.Failure -> {
                        // Only a next-page failure blocks scroll paging; a reset failure during a
                        // restore refresh points the footer retry back at a reset.
                        if (!reset) contactsPageFailed = true
                        if (reset && restoreRefreshPending) contactsRefreshFailed = true
                        if (reset && !silentRetry) {
                            ToastHelper.showMessageSafe(requireActivity(), result.message)
                        }
                        // The full failure view appears only for a loud reset with nothing to
                        // show, and the list container holds it only on the People tab.
                        if (reset && !silentRetry && contacts.isEmpty()) {
                            setSkeletonVisible(mBinding.peopleSkeleton.root, false)
                            mBinding.peopleEmptyContainer.visibility = View.GONE
                            mBinding.peopleList.visibility =
                                if (peopleTabSelected) View.VISIBLE else View.GONE
                            renderLoadFailure(mBinding.peopleList) {
                                mBinding.peopleList.visibility = View.GONE
                                setSkeletonVisible(mBinding.peopleSkeleton.root, true)
                                // The retry is a non-silent reset, which shows the skeleton while
                                // it runs.
                                loadContactsPage(reset = true)
                            }
                        }
                    }
                }
                // Runs after every current-epoch result, so the spinner is replaced by the list, a
                // retry or nothing.
                renderPageFooters()
            }
        )
    }

    /**
     * Rows are rebuilt only when the signature or the row count changes. Example order: "bob",
     * "alice", "Alice" sort as "Alice", "alice", "bob", because ties break on exact string order.
     */
    private fun bindPeople() {
        val list = mBinding.peopleList
        if (contacts.isEmpty()) {
            list.removeAllViews()
            // Clears the stored signature, so the next non-empty bind compares against a reset
            // value.
            lastBoundPeopleSignature = 0L
            applyTabContentVisibility()
            return
        }
        // People are sorted by name, case-insensitively, with exact ordering for ties.
        val ordered = contacts.sortedWith(
            compareBy<ContactBean, String>(String.CASE_INSENSITIVE_ORDER) { it.displayName() }
                .thenBy { it.displayName() }
        )
        // Folds every field shown in a row into a 31-based hash; Long wrap-around only matters as
        // far as equality is compared.
        var renderSignature = 1L
        for (contact in ordered) {
            renderSignature = (renderSignature * 31L) + contact.cardId.hashCode()
            renderSignature = (renderSignature * 31L) + if (hasKnownVoiceProfile(contact.cardId)) 1L else 0L
            renderSignature = (renderSignature * 31L) + contact.displayName().hashCode()
            renderSignature = (renderSignature * 31L) + contact.summaryOrEmpty().hashCode()
            renderSignature = (renderSignature * 31L) + contact.summaryStatus().hashCode()
            renderSignature = (renderSignature * 31L) + (contact.relationshipDiagnosis?.summaryUpdateState?.hashCode() ?: 0)
            renderSignature = (renderSignature * 31L) + if (contact.isSummaryStale()) 1L else 0L
            renderSignature = (renderSignature * 31L) + (contact.relatedMeetings?.size ?: 0)
        }
        if (renderSignature == lastBoundPeopleSignature && list.childCount == ordered.size) {
            applyTabContentVisibility()
            return
        }
        list.removeAllViews()
        lastBoundPeopleSignature = renderSignature
        val store = ContactColorStore
        // Colour indexes are looked up by cardId, and a missing entry falls back to palette index
        // 0.
        val colors = store.ensureAll(requireContext(), ordered.map { it.cardId })
        val inflater = LayoutInflater.from(requireContext())
        ordered.forEachIndexed { index, contact ->
            val row = inflater.inflate(R.layout.item_fig_person, list, false) as LinearLayout
            // A blank name shows as "—" in both the label and the avatar.
            val name = contact.displayName().ifEmpty { "—" }
            val color = PersonColorPalette.colorAt(colors[contact.cardId] ?: 0)
            (row.findViewById<ImageView>(R.id.personAvatar))
                .setImageDrawable(InitialAvatarDrawable(name, color))
            row.findViewById<TextView>(R.id.personName).text = name

            row.findViewById<TextView>(R.id.personRole).apply {
                // The role line is reused as the voice-profile label and shows only for ids in
                // knownVoiceProfileIds.
                visibility = if (hasKnownVoiceProfile(contact.cardId)) View.VISIBLE else View.GONE
                setText(R.string.profile_voice_archived)
            }

            // Summary state and stale tag.
            PersonSummaryViewBinder.apply(
                progress = row.findViewById(R.id.personSummaryProgress),
                text = row.findViewById(R.id.personSummary),
                staleHint = row.findViewById(R.id.personSummaryStale),
                contact = contact
            )

            // Related meetings count; tapping it lists the meetings together.
            val meetingCount = contact.relatedMeetings?.size ?: 0
            val countRow = row.findViewById<View>(R.id.personCountClickArea)
            if (meetingCount > 0) {
                countRow.visibility = View.VISIBLE
                row.findViewById<TextView>(R.id.personCount).text =
                    String.format(AppLocaleResolver.effectiveLocale(), "%d", meetingCount)
                countRow.setOnClickListener {
                    val citations = contact.toRelatedCitations()
                    RelatedMeetingsSheet.newInstance(
                        citations,
                        getString(R.string.fig_memory_meetings_together_fmt, citations.size)
                    ).apply {
                        setOnItemClickListener { citation -> openCitationDetail(citation) }
                    }.showSafe(parentFragmentManager, "MeetingsTogetherSheet")
                }
            } else {
                countRow.visibility = View.GONE
                // Rows are inflated fresh, so clearing the listener mostly guards against a reused
                // row.
                countRow.setOnClickListener(null)
            }

            row.setOnClickListener {
                PersonDetailSheet.newInstance(
                    contact.cardId,
                    name,
                    "",
                    contact.summaryOrEmpty(),
                    contact.relationshipDiagnosis?.hasSummary,
                    contact.meetingCount(),
                    contact.isSummaryStale(),
                    contact.relationshipDiagnosis?.summaryUpdateState,
                    true,
                    contact.payload?.info?.isSelf != true &&
                        contact.memoryRemoved != true
                ).showSafe(parentFragmentManager, "PersonDetailSheet")
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Rows are spaced 12 dp apart, with no margin above the first one.
            if (index > 0) lp.topMargin = dp(12)
            row.layoutParams = lp
            list.addView(row)
        }
        applyTabContentVisibility()
    }

    /**
     * Follows loadContactsPage with the same epoch, silent and retry rules, without restore
     * handling.
     */
    private fun loadFactsPage(reset: Boolean, silent: Boolean = false, retry: Boolean = false) {
        if (!reset && (factsLoading || (factsPageFailed && !retry))) return
        factsPageFailed = false
        val cursor = if (reset) null else factsCursor
        if (reset) {
            factsLoadEpoch++
            if (!silent) {
                facts.clear()
                factsCursor = null
                factsHasMore = false
                factsLoaded = false
            }
        }
        val epoch = factsLoadEpoch
        factsLoading = true
        renderPageFooters()
        disposables.add(
            MemoryRepository.subscribeUi(MemoryRepository.getFacts(cursor)) { result ->
                if (view == null || !isAdded || epoch != factsLoadEpoch) return@subscribeUi
                factsLoading = false
                when (result) {
                    is MemoryResult.Success -> {
                        // A silent reset clears at success, so the old facts stay visible until
                        // the new page arrives.
                        if (reset) facts.clear()
                        val page = result.data
                        facts.addAll(page.items)
                        // Dedup by factId; entries from a page boundary are dropped.
                        dedupInPlace(facts) { it.factId } // boundary dup across pages
                        factsCursor = page.nextCursor
                        factsHasMore = page.nextCursor != null
                        factsLoaded = true
                        bindFacts()
                    }
                    MemoryResult.Unauthorized -> goToLogin()
                    is MemoryResult.Failure -> {
                        if (!reset) factsPageFailed = true
                        if (reset && !silent) {
                            ToastHelper.showMessageSafe(requireActivity(), result.message)
                        }
                        if (reset && !silent && facts.isEmpty()) {
                            setSkeletonVisible(mBinding.factsSkeleton.root, false)
                            mBinding.factsEmptyContainer.visibility = View.GONE
                            mBinding.factsList.visibility =
                                if (peopleTabSelected) View.GONE else View.VISIBLE
                            renderLoadFailure(mBinding.factsList) {
                                mBinding.factsList.visibility = View.GONE
                                setSkeletonVisible(mBinding.factsSkeleton.root, true)
                                loadFactsPage(reset = true)
                            }
                        }
                    }
                }
                renderPageFooters()
            }
        )
    }

    /**
     * FactGrouper turns the facts into groups with one row each, so the row count equals the group
     * count. The signature covers each group's fields and fact ids and texts.
     */
    private fun bindFacts() {
        val list = mBinding.factsList
        if (facts.isEmpty()) {
            list.removeAllViews()
            // Clearing the stored signature means the next non-empty bind is compared against a
            // reset value.
            lastBoundFactsSignature = 0
            applyTabContentVisibility()
            return
        }
        val groups = FactGrouper.group(facts)
        var renderSignature = 1L
        for (group in groups) {
            renderSignature = renderSignature * 31L + (group.meetingCardId ?: "").hashCode()
            renderSignature = renderSignature * 31L + group.personName.hashCode()
            renderSignature = renderSignature * 31L + group.meetingTitle.hashCode()
            renderSignature = renderSignature * 31L + (group.latestOccurredAt ?: "").hashCode()
            for (fact in group.facts) {
                renderSignature = renderSignature * 31L + fact.factId.orEmpty().hashCode()
                renderSignature = renderSignature * 31L + fact.fact.orEmpty().hashCode()
            }
        }
        if (renderSignature == lastBoundFactsSignature && list.childCount == groups.size) {
            applyTabContentVisibility()
            return
        }
        list.removeAllViews()
        lastBoundFactsSignature = renderSignature
        val inflater = LayoutInflater.from(requireContext())
        groups.forEachIndexed { index, group ->
            val row = inflater.inflate(R.layout.item_fig_fact, list, false) as LinearLayout
            // Non-blank fact texts of the group; several are shown as a bulleted list.
            val factTexts = group.facts.mapNotNull { it.fact?.takeIf { text -> text.isNotBlank() } }
            // Example: ["Likes tea", "Has a dog"] becomes "• Likes tea\n• Has a dog"; a single
            // fact shows plain; none gives "".
            val gridText = if (factTexts.size > 1) {
                factTexts.joinToString("\n") { "• $it" }
            } else {
                factTexts.firstOrNull() ?: ""
            }
            row.findViewById<TextView>(R.id.factText).text = gridText

            val subtitleParts = ArrayList<String>()
            if (group.personName.isNotBlank()) subtitleParts.add(group.personName)
            if (group.meetingTitle.isNotBlank()) subtitleParts.add(group.meetingTitle)
            // The fact count is added to the subtitle only for groups with more than one fact.
            if (group.facts.size > 1) {
                subtitleParts.add(
                    AppLocaleResolver.quantityString(
                        requireContext(),
                        R.plurals.fig_memory_facts_count,
                        group.facts.size,
                        group.facts.size
                    )
                )
            }
            val subtitle = subtitleParts.joinToString(" · ")

            row.findViewById<TextView>(R.id.factSubtitle).apply {
                text = subtitle
                visibility = if (subtitle.isNotEmpty()) View.VISIBLE else View.GONE
            }

            // The row shows when the group's latest fact occurred, as relative time.
            val timeText = RelativeTimeFormatter.format(requireContext(), group.latestOccurredAt)
            row.findViewById<TextView>(R.id.factTime).text = timeText

            // The detail sheet receives exactly the texts, subtitle and time shown in the row.
            row.setOnClickListener {
                FactDetailSheet.newInstance(
                    factTexts = factTexts,
                    subtitle = subtitle,
                    timeText = timeText,
                    sourceMeetingCardId = group.meetingCardId
                ).showSafe(parentFragmentManager, "FactDetailSheet")
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            if (index > 0) lp.topMargin = dp(12)
            row.layoutParams = lp
            list.addView(row)
        }
        applyTabContentVisibility()
    }

    /**
     * Full-container load-failure state: a failed initial load replaces the container's
     * content with a message and a retry action instead of staying on the skeleton.
     */
    private fun renderLoadFailure(container: LinearLayout, retry: () -> Unit) {
        container.removeAllViews()
        TextView(requireContext()).apply {
            setText(R.string.memory_review_load_failed)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.color_text1))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, dp(32), 0, dp(12))
        }.also { container.addView(it) }
        TextView(requireContext()).apply {
            setText(R.string.memory_review_retry)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.fig_my_icon_tint))
            textSize = 15f
            gravity = Gravity.CENTER
            minHeight = dp(48)
            isClickable = true
            isFocusable = true
            setOnClickListener { retry() }
        }.also { container.addView(it) }
    }

    /** Opens the transcript or note a citation points to. */
    private fun openCitationDetail(citation: Citation) {
        val ctx = context ?: return
        val targetId = citation.cardId?.takeIf { it.isNotBlank() } ?: run {
            ToastHelper.showMessage(
                ctx,
                getString(R.string.ai_chat_citation_unavailable)
            )
            return
        }
        when (citation.cardType?.lowercase(Locale.ROOT)) {
            "transcript", "card_transcript" -> {
                val intent = RecordingDetailV3Activity.newInstance(
                    ctx,
                    HeraApp.instance.userId,
                    null,
                    targetId,
                    1,
                    "memory"
                )
                intent?.let { startActivity(it) }
            }
            "card_note", "note" ->
                startActivity(NoteDetailActivity.newInstance(ctx, targetId, citation.title))
            else ->
                ToastHelper.showMessage(ctx, R.string.fig_common_feature_in_progress)
        }
    }

    /**
     * Does nothing once the fragment is detached.
     */
    private fun goToLogin() {
        val ctx = context ?: return
        SessionExpiryUiRuntime.requestReauthentication(ctx)
    }

    /**
     * Covers fragments shown or hidden by transactions, where onResume may not run; unlike
     * onResume it does not skip the refresh while editing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null && isAdded) {
            refreshAboutYou()
            refreshActiveTabSilently()
        }
    }

    /**
     * Lists and flags stay on the fragment instance. Footers belong to the destroyed view, so they
     * are dropped, and firstResume is restored for the next view's first resume.
     */
    override fun onDestroyView() {
        mBinding.root.removeCallbacks(profilePollRunnable)
        disposables.clear()
        peoplePageFooter = null
        factsPageFooter = null
        firstResume = true
        super.onDestroyView()
    }

    /**
     * Lets the first resume after initView skip loads that initView already started.
     */
    private var firstResume = true
    /**
     * Skips the refresh while the name sheet is open, and that poll is not queued again.
     */
    private val profilePollRunnable = Runnable {
        if (isAdded && view != null && !isEditing) refreshAboutYou()
    }

    /**
     * Last rendered content hashes, compared by bindPeople and bindFacts to skip identical
     * rebuilds.
     */
    private var lastBoundPeopleSignature = 0L
    private var lastBoundFactsSignature = 0L

    /**
     * The list is rewritten in place only when dedup removed something, so the common case leaves
     * it untouched.
     */
    private fun <T> dedupInPlace(list: MutableList<T>, key: (T) -> String?) {
        val deduped = MemoryPagingDedup.distinctByKeyKeepingFirst(list, key)
        if (deduped.size != list.size) {
            list.clear()
            list.addAll(deduped)
        }
    }
    /**
     * Example: 12 dp at density 2.625 is 31.5 px, which rounds to 32.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    /**
     * Example: 5 polls at 2000 ms bound the wait for a generating profile to about 10 s.
     */
    private companion object {
        const val PROFILE_POLL_INTERVAL_MS = 2_000L
        const val MAX_PROFILE_POLLS = 5
    }
}
