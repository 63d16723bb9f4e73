/*
 * Binds the home screen's mixed rows into a RecyclerView: date group headers, plain cards, audio
 * recording cards, empty states, shimmer placeholders and a pagination footer. The adapter keeps
 * one mutable row list, which replaceAll and applySnapshot refill before dispatching a DiffUtil
 * result. Alongside it sits a sorted index of header positions that groupHeaderBefore searches.
 * Each bind picks a view holder by row type. Audio rows walk an ordered chain of checks to choose
 * one status presentation, then apply title normalisation, failure feedback and selection overlays
 * in that fixed order. Top-level helpers resolve a card's display time, sort time, read state and
 * group title.
 */
package com.bravavio.aiows.android.home.adapter

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.facebook.shimmer.ShimmerFrameLayout
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.RecordingTitleProjection
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.filesync.BoxUploadFailureCountStore
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.FileSyncService
import com.bravavio.aiows.android.box.filesync.LocalRecordingCloudAction
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.feedback.FailureFeedback
import com.bravavio.aiows.android.common.feedback.FailureFeedbackPolicy
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.DeviceRecordingTitlePolicy
import com.bravavio.aiows.android.common.view.SwipeRevealDeleteRow
import com.bravavio.aiows.android.databinding.ItemEmptyStateBinding
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.actions.HomeCardActionEligibility
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.data.AccountReadGuideSync
import com.bravavio.aiows.android.home.data.ReadCardStore
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.filter.HomeDateGrouping
import com.bravavio.aiows.android.home.mr20.Mr20SessionFailureText
import com.bravavio.aiows.android.home.multiselect.HomeCardSelection
import com.bravavio.aiows.android.subscription.QuotaUpsellPolicy
import com.bravavio.aiows.android.trans.CloudDeviceMeetingPolicy
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import com.bravavio.aiows.android.upload.UploadFailureKind
import com.bravavio.aiows.android.upload.UploadFailurePresentation
import com.bravavio.aiows.android.box.filesync.DeviceRecordingTimeResolver
import com.bravavio.aiows.android.common.utils.DateFormatter
import java.time.Instant
import java.time.ZoneId

/*处理文件卡片列表*/
class HomeAdapter(source: MutableList<HomeCardTask>, val context: Context, ownsSnapshot: Boolean = false) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * With ownsSnapshot the adapter builds its own list from HomeListSnapshot.freeze(source), so
     * adding or removing rows in source later does not reach it. Otherwise it works on the
     * caller's list object directly, and the clear and addAll in applySnapshot show up in that
     * list too.
     */
    private val cards: MutableList<HomeCardTask> =
        if (ownsSnapshot) HomeListSnapshot.freeze(source).toMutableList()
        else source
    /**
     * Ascending indices of GroupHeader rows in cards. It has to match the current rows, because
     * groupHeaderBefore binary-searches it. applySnapshot rebuilds it together with the rows.
     */
    private var groupHeaderPositions = headerPositions(cards)
    /**
     * Filtering the indices in order gives an ascending list, which binarySearch needs. Example:
     * rows [Header, Card, Card, Header, Card] give [0, 3].
     */
    private fun headerPositions(rows: List<HomeCardTask>): List<Int> =
        rows.indices.filter { rows[it] is HomeCardTask.GroupHeader }

    // The cards backing the current rendered snapshot.
    internal fun displayedRows(): List<HomeCardTask> = cards

    // Returns the nearest group header at or before the given position.
    internal fun groupHeaderBefore(position: Int): HomeCardTask.GroupHeader? {
        // binarySearch returns the slot when position is itself a header, or -(insertionPoint)-1
        // when it is not; inv() recovers the insertion point and minus one steps back to the last
        // header before it. With headers [0, 3], position 4 gives -3, inv 2, slot 1, so header 3.
        // Position 3 gives slot 1 directly. With headers [2] and position 1, the result is -1, inv
        // 0, slot -1, and there is no header.
        val headerSlot = groupHeaderPositions.binarySearch(position).let { if (it < 0) it.inv() - 1 else it }
        // getOrNull turns slot -1 into null. The safe cast also yields null if the row at that
        // index is no longer a GroupHeader.
        return groupHeaderPositions.getOrNull(headerSlot)?.let { cards.getOrNull(it) as? HomeCardTask.GroupHeader }
    }

    // Replaces the rows and the header index, then dispatches the diff to the RecyclerView.
    internal fun applySnapshot(rows: List<HomeCardTask>, diff: DiffUtil.DiffResult) {
        // The new rows and the header index must be in place before dispatchUpdatesTo, because the
        // notifications it sends can trigger binds that read cards and groupHeaderPositions.
        // Clearing and refilling keeps the same list object, and selection was constructed with
        // that reference, so it sees the new rows too.
        cards.clear()
        cards.addAll(rows)
        groupHeaderPositions = headerPositions(rows)
        diff.dispatchUpdatesTo(this)
    }
    /**
     * Selection works over the same cards list. Any selection change redraws every row, because
     * selection mode changes alpha, indicators, overlays and click handling on all rows.
     * onSelectionChanged is read when the callback fires, so assigning it after construction still
     * takes effect.
     */
    val selection = HomeCardSelection(cards) {
        notifyDataSetChanged()
        onSelectionChanged?.invoke()
    }
    /**
     * One scope shared by every swipe row this adapter creates, so closeRecordingSwipe can close
     * whichever row is currently revealed.
     */
    private val recordingSwipeScope = SwipeRevealDeleteRow.Scope()
    /**
     * Starts as available with a zero timestamp, so the first query normally refreshes at once
     * instead of trusting this default.
     */
    private var networkFactCache = true
    private var networkFactCacheAt = 0L

    // Binds may run many times per scroll frame; the network fact is cached briefly.
    private fun getApiNetworkAvailable(): Boolean {
        // elapsedRealtime is unaffected by wall-clock changes. Example: a check at 10,000 ms is
        // reused by binds at 10,300 ms, and a bind at 10,500 ms queries again because 500 >= 500.
        val now = SystemClock.elapsedRealtime()
        if (now - networkFactCacheAt >= NETWORK_FACT_TTL_MS) {
            networkFactCache = NetworkManager.isApiNetworkAvailable(context)
            networkFactCacheAt = now
        }
        return networkFactCache
    }
    /**
     * Receives the adapter position captured when the row was bound, together with the card.
     */
    var onItemClickListener: ((Int, HomeCardTask.Card) -> Unit)? = null
    var onCardLongClickListener: ((HomeCardTask.Card) -> Unit)? = null
    /**
     * A true result means the phone-local handler consumed the long press, and the other
     * long-press branches are skipped.
     */
    var onPhoneLocalLongClickListener: ((HomeCardTask.Card) -> Boolean)? = null
    /**
     * Receives the card, an action that opens the card, and an optional action that triggers the
     * row's visible cloud button; the optional action is null when that button is hidden or
     * disabled.
     */
    var onLocalCardLongClickListener: ((HomeCardTask.Card, () -> Unit, (() -> Unit)?) -> Unit)? = null
    var onPhoneAiRetryClick: ((HomeCardTask.Card) -> Unit)? = null
    var onAiConsentRequiredClick: ((HomeCardTask.Card) -> Unit)? = null
    var onQuickCleanupClick: ((HomeCardTask.Card) -> Unit)? = null
    /**
     * The String is the title the row is showing at delete time, which a status branch may have
     * rewritten.
     */
    internal var onCloudSwipeDelete: ((HomeCardTask.Card, String?) -> Unit)? = null
    internal var onLocalSwipeDelete: ((HomeCardTask.Card) -> Unit)? = null
    var onLongRecordingReviewClick: ((HomeCardTask.Card) -> Unit)? = null
    var onEmptyRecordingOptions: (() -> Unit)? = null

    // Add-device guidance is screen state shared by the empty row, not part of each row.
    private var showAddDeviceGuidance = false

    /**
     * Returns early when nothing changed. Only the NO_RECORDINGS empty row reads this flag, so
     * only that row is rebound. If no such row exists, the value is stored for the next bind.
     */
    internal fun updateEmptyRecordingGuidance(showAddDevice: Boolean) {
        if (showAddDevice == showAddDeviceGuidance) return
        showAddDeviceGuidance = showAddDevice
        val index = cards.indexOfFirst {
            it is HomeCardTask.EmptyState && it.reason == HomeCardTask.EmptyState.Reason.NO_RECORDINGS
        }
        if (index >= 0) notifyItemChanged(index)
    }
    var onRetryNextPage: (() -> Unit)? = null
    var onSelectionChanged: (() -> Unit)? = null
    /**
     * A no-op default lets the header holder call it without a null check.
     */
    var onGroupToggle: (HomeDateGrouping.Bucket) -> Unit = {}
    /**
     * The quota branches of any audio row read this value, so a real change rebinds all rows.
     * Setting the same value does nothing.
     */
    var quotaUpsellAction: QuotaUpsellPolicy.Action = QuotaUpsellPolicy.Action.HIDDEN
        set(value) {
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }
    var onQuotaUpsellClick: (() -> Unit)? = null

    // Replace through the diff utility while keeping the adapter's existing list reference stable.
    fun replaceAll(newList: List<HomeCardTask>) {
        // The same frozen list serves as the diff's new side and as the rows applied, so the
        // positions in the dispatched updates match what cards then holds.
        val frozenNew = HomeListSnapshot.freeze(newList)
        val diff = DiffUtil.calculateDiff(
            HomeSnapshotDiff(
                HomeListSnapshot.freeze(cards),
                frozenNew,
            )
        )
        applySnapshot(frozenNew, diff)
    }
    val selectionMode: Boolean get() = selection.selectionMode

    fun isSelectable(item: HomeCardTask): Boolean = selection.isSelectable(item)

    /**
     * A row counts as locally manageable only if it is a Card with no non-blank cloud card id, is
     * an audio card, and its local file info passes the local-management check. The long-press
     * menu, the accessibility action and the local swipe path all use this test.
     */
    fun isLocalManageable(item: HomeCardTask): Boolean =
        item is HomeCardTask.Card &&
            item.cardVo?.card_id.isNullOrBlank() &&
            HomeCardActionEligibility.isAudioCard(item) &&
            HomeCardActionEligibility.canManageLocalRecording(item.cardFileInfoEntity)

    /**
     * Returns null for any out-of-range index, including RecyclerView.NO_POSITION. The swipe
     * helpers rely on this when a holder has lost its position.
     */
    fun itemAt(position: Int): HomeCardTask? = cards.getOrNull(position)
    fun selectableCardIds(): List<String> = selection.selectableCardIds()
    fun selectedIds(): List<String> = selection.selectedIds()
    fun setSelectionMode(enabled: Boolean) = selection.setSelectionMode(enabled)
    fun toggleSelection(cardId: String) = selection.toggleSelection(cardId)
    fun setAllSelected(selected: Boolean) = selection.setAllSelected(selected)
    fun dropSelection(cardIds: Collection<String>) = selection.dropSelection(cardIds)

    /**
     * Row subclasses not listed here fall back to TYPE_CONTENT, the plain card layout.
     */
    override fun getItemViewType(position: Int): Int {
        val item = cards[position]
        return when (item) {
            is HomeCardTask.Card -> getItemViewTypeForCard(item)
            is HomeCardTask.Pagination -> TYPE_PAGINATION
            is HomeCardTask.FooterNoMoreData -> TYPE_FOOTER
            is HomeCardTask.EmptyState -> TYPE_EMPTY
            is HomeCardTask.ShimmerPlaceholder -> TYPE_SHIMMER
            is HomeCardTask.GroupHeader -> TYPE_GROUP_HEADER
            else -> TYPE_CONTENT
        }
    }

    /**
     * Audio cards get their own type so they are inflated inside a swipe-to-delete row. Every
     * other card uses the plain layout.
     */
    private fun getItemViewTypeForCard(card: HomeCardTask.Card): Int {
        return when {
            HomeCardActionEligibility.isAudioCard(card) -> TYPE_CONTENT_BOX_AUDIO
            else -> TYPE_CONTENT
        }
    }

    companion object {
        // Lifetime of the cached network availability fact.
        private const val NETWORK_FACT_TTL_MS = 500L
        /**
         * Compared against a card's effective meeting task status. The range START until FAILED
         * covers 0 through 3 and counts as still processing in the device meeting branch.
         */
        const val TRANS_STATUS_START = 0
        const val TRANS_STATUS_COMPLETED = 2
        const val TRANS_STATUS_IN_PROGRESS = 3
        const val TRANS_STATUS_FAILED = 4
        /**
         * View type ids must stay distinct, because onCreateViewHolder switches on them.
         */
        const val TYPE_CONTENT = 1
        const val TYPE_FOOTER = 2
        const val TYPE_EMPTY = 3
        const val TYPE_SHIMMER = 5
        const val TYPE_CONTENT_BOX_AUDIO = 4
        const val TYPE_GROUP_HEADER = 6
        private const val TYPE_PAGINATION = 7
        /**
         * Alpha for rows dimmed in selection mode because they cannot be selected.
         */
        private const val UNSELECTABLE_ALPHA = 0.4f
    }

    internal fun closeRecordingSwipe() = recordingSwipeScope.close()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_CONTENT -> TodoCardViewHolder(
                inflater.inflate(R.layout.home_card_layout, parent, false)
            )
            TYPE_FOOTER -> FooterCardViewHolder(
                inflater.inflate(R.layout.home_footer_card_layout, parent, false)
            )
            TYPE_EMPTY -> EmptyViewHolder(
                inflater.inflate(R.layout.item_empty_state, parent, false)
            )
            // The inflated card is wrapped by SwipeRevealDeleteRow, and the holder's itemView
            // becomes that wrapper. Alpha, clicks and tags for audio rows are therefore set on
            // cardView, not itemView.
            TYPE_CONTENT_BOX_AUDIO -> {
                val cardView = inflater.inflate(R.layout.home_card_box_audio_layout, parent, false)
                AudioCardViewHolder(
                    cardView = cardView,
                    swipeRow = SwipeRevealDeleteRow(cardView, recordingSwipeScope)
                )
            }
            TYPE_SHIMMER -> ShimmerViewHolder(
                inflater.inflate(R.layout.home_card_shimmer_layout, parent, false)
            )
            TYPE_GROUP_HEADER -> GroupHeaderViewHolder(
                inflater.inflate(R.layout.home_item_group_header, parent, false)
            )
            // The pagination row is built in code: a full-width text with a 48 dp minimum height
            // and 8 dp padding, converted with the screen density. At density 2.0 that is 96 px
            // height and 16 px padding.
            TYPE_PAGINATION -> PaginationViewHolder(TextView(parent.context).apply {
                gravity = Gravity.CENTER
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                minHeight = (48 * resources.displayMetrics.density).toInt()
                val padding = (8 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                textSize = 13f
            })
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = cards[position]
        // A recycled view may still carry a running animation or a changed scale from an earlier
        // press effect. Resetting both here keeps the new row from inheriting it.
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = 1f; holder.itemView.scaleY = 1f
        if (holder is PaginationViewHolder) {
            val item = item as HomeCardTask.Pagination
            val footer = holder.itemView as TextView
            // Failed is checked before loading. Example: loading and failed both true shows the
            // retry text, and the row stays visible but disabled because it is still loading.
            footer.setText(when { item.failed -> R.string.home_page_retry; item.loading -> R.string.home_page_loading; else -> R.string.fig_speaker_insight_show_more })
            footer.visibility = if (item.loading || item.failed || item.showMore) View.VISIBLE else View.GONE
            // The row is clickable only when it is not loading and has a retry or show-more to
            // offer. The listener is removed otherwise, so taps do nothing.
            footer.isEnabled = !item.loading && (item.failed || item.showMore)
            footer.setOnClickListener(if (footer.isEnabled) View.OnClickListener { onRetryNextPage?.invoke() } else null)
        } else if (holder is EmptyViewHolder) {
            // The empty row takes the adapter-wide guidance flag and the options callback as they
            // are at bind time.
            holder.bind(
                state = item as HomeCardTask.EmptyState,
                showAddDeviceGuidance = showAddDeviceGuidance,
                onRecordingOptions = onEmptyRecordingOptions
            )
        } else if (holder is GroupHeaderViewHolder) {
            holder.bind(item as HomeCardTask.GroupHeader, onGroupToggle)
        } else if (holder is TodoCardViewHolder) {
            holder.bind(item as HomeCardTask.Card)
            ClickEffectUtils.playClickEffect90(holder.itemView)
            // 选择模式下此类卡片置灰，点击不进入详情。
            holder.itemView.alpha = if (selectionMode) UNSELECTABLE_ALPHA else 1f
            // Outside selection mode a tap first marks the card read, using the holder's position
            // at tap time, and then forwards to the item listener.
            holder.itemView.setOnClickListener {
                if (!selectionMode) {
                    handleCardClickForUnread(holder.itemView.context, item, holder.bindingAdapterPosition)
                    onItemClickListener?.invoke(position, item)
                }
            }
        } else if (holder is AudioCardViewHolder) {
            // The card inside the swipe row is reset too, because the press effect plays on
            // cardView.
            holder.cardView.animate().cancel()
            holder.cardView.scaleX = 1f
            holder.cardView.scaleY = 1f
            // A fresh token is stored on the card view at each bind. Closures created below
            // compare the tag against their own token, so a closure left over from an earlier bind
            // of this recycled holder does nothing.
            val bindingToken = Any()
            holder.cardView.setTag(R.id.tag_local_recording_menu_binding, bindingToken)
            // Callbacks are copied into the holder on every bind, so a listener reassigned on the
            // adapter reaches existing holders at their next bind.
            holder.onQuickCleanup = onQuickCleanupClick
            holder.onPhoneAiRetry = onPhoneAiRetryClick
            holder.onLongRecordingReview = onLongRecordingReviewClick
            holder.onAiConsentRequired = onAiConsentRequiredClick
            holder.bind(item as HomeCardTask.Card)
            ClickEffectUtils.playClickEffect90(holder.cardView)
            val isSelectable = isSelectable(item)
            // A blank id counts as no cloud id. This value decides whether the swipe uses the
            // cloud path or the local path.
            val boundCloudCardId = item.cardVo?.card_id?.takeIf { it.isNotBlank() }
            // canReveal is evaluated when the gesture starts. It allows a reveal when a matching
            // handler exists and the row still holds the same card. The cloud and local helpers
            // exclude each other through boundCloudCardId, so only one path can apply to a row.
            holder.bindRecordingSwipe(
                canReveal = {
                    (onCloudSwipeDelete != null &&
                        currentCloudSwipeCard(boundCloudCardId, holder, bindingToken) != null) ||
                        (onLocalSwipeDelete != null &&
                            currentLocalSwipeCard(boundCloudCardId, holder, item, bindingToken) != null)
                },
                requestDelete = {
                    val cloudCard = currentCloudSwipeCard(boundCloudCardId, holder, bindingToken)
                    if (cloudCard != null) {
                        // The cloud handler receives the title currently shown, which may be the
                        // recording-time title set by a no-speech branch.
                        onCloudSwipeDelete?.invoke(cloudCard, holder.getDisplayedTitle())
                    } else {
                        currentLocalSwipeCard(boundCloudCardId, holder, item, bindingToken)
                            ?.let { onLocalSwipeDelete?.invoke(it) }
                    }
                },
                requestMore = { holder.cardView.performLongClick() },
                offersAccessibilityAction =
                    !selectionMode && (isSelectable || isLocalManageable(item) || item.localPhoneHold != null)
            )

            // 空串只作取不到选择键时的兜底，不会匹配任何已选 id。
            val cardId = selection.selectionKey(item).orEmpty()
            // Unlike plain cards, audio cards are dimmed in selection mode only when they cannot
            // be selected.
            holder.cardView.alpha = if (selectionMode && !isSelectable) UNSELECTABLE_ALPHA else 1f

            // In selection mode a tap toggles selection, and only for selectable cards. Other
            // cards ignore it.
            holder.cardView.setOnClickListener {
                if (selectionMode) {
                    if (isSelectable) toggleSelection(cardId)
                } else {
                    handleCardClickForUnread(holder.cardView.context, item, holder.bindingAdapterPosition)
                    onItemClickListener?.invoke(position, item)
                }
            }

            // Returning false in selection mode leaves the long press unconsumed. Outside it, the
            // first matching branch wins: phone-local handler, then a selectable cloud card, then
            // a locally manageable card. Anything else returns false.
            holder.cardView.setOnLongClickListener {
                if (selectionMode) return@setOnLongClickListener false
                when {
                    onPhoneLocalLongClickListener?.invoke(item) == true -> true
                    isSelectable -> {
                        onCardLongClickListener?.invoke(item)
                        true
                    }
                    isLocalManageable(item) -> {
                        // The cloud button is offered to the menu only if it is visible and
                        // enabled at long-press time. Otherwise the menu gets null and shows no
                        // cloud action.
                        val actionButton = holder.cardView.findViewById<View>(R.id.local_cloud_action)
                            ?.takeIf { it.visibility == View.VISIBLE && it.isEnabled }
                        onLocalCardLongClickListener?.invoke(
                            item,
                            { if (holder.menuBindingCurrent(bindingToken)) holder.cardView.performClick() },
                            actionButton?.let { action -> {
                                // Visibility and enabled state are checked again at run time,
                                // because the button may have changed while the menu was open.
                                if (holder.menuBindingCurrent(bindingToken) && action.isShown && action.isEnabled) {
                                    action.performClick()
                                }
                            } }
                        )
                        true
                    }
                    else -> false
                }
            }

            // statusMessage returns non-null only for statuses that have a device meeting message.
            // That message outranks every other status branch below.
            val meetingTaskStatus = HomeCardActionEligibility.effectiveMeetingTaskStatus(item)
            val meetingTaskStatusText = item.cardVo?.payload?.temp?.meetingTaskStatusText
            val deviceMeetingMessage = CloudDeviceMeetingPolicy.statusMessage(meetingTaskStatusText)
            // Every status overlay is reset first, so the branch chosen below shows only its own
            // views.
            holder.initItemViewStatus()
            // Only records whether cleanup is offered, and the icon stays hidden here. It becomes
            // visible only when the chosen status branch calls offerQuickCleanup. Cleanup is
            // withheld in selection mode and while recovery or an upload is in flight.
            holder.bindQuickCleanup(
                item,
                !selectionMode && !item.recoveryInFlight && !item.ossUploadInFlight && (
                    item.localPhoneHold != null ||
                        !item.cardVo?.card_id.isNullOrBlank() ||
                        HomeRecordingCleanupPolicy.localOffered(item.cardFileInfoEntity)
                    )
            )
            // Reasons are taken in priority order: the phone hold's reason; then, for a local-only
            // file with no cloud record and no deleted cloud card, its failure reason but only
            // when it is LOCAL_NO_SPEECH_HELD; then a reason derived from the meeting status.
            val localPrecheckReason = item.localPhoneHold?.reason
                ?: item.cardFileInfoEntity
                    ?.takeIf { item.cardVo == null && it.isLocalOnly && !it.hasDeletedCloudCard }
                    ?.failureReason
                    ?.takeIf { it == "LOCAL_NO_SPEECH_HELD" }
                ?: HomeAudioTranscriptionStatus.localPrecheckReason(
                    meetingTaskStatus,
                    meetingTaskStatusText
                )
            // Server/workflow facts define the operation; local ownership is only one state input.
            // Only a server-completed card gets its summary preview bound below.
            val showsServerPreview = when {
                // The first matching branch wins, and each returns whether the server summary
                // preview is bound. Only the serverCompleted branch and a completed meeting status
                // return true. The others draw their own state and return false.
                deviceMeetingMessage != null -> {
                    // The cleanup icon is offered only when the status is outside 0 through 3,
                    // that is, no longer processing.
                    holder.showDeviceMeetingStatus(
                        deviceMeetingMessage,
                        meetingTaskStatus in TRANS_STATUS_START until TRANS_STATUS_FAILED
                    )
                    false
                }
                // A file whose cloud card was deleted is checked before any precheck or hold, so
                // it always shows the saved-on-phone state.
                item.cardFileInfoEntity?.hasDeletedCloudCard == true -> {
                    holder.showSavedOnPhone(item)
                    false
                }
                localPrecheckReason != null -> {
                    holder.showLocalPrecheck(item, localPrecheckReason)
                    false
                }
                // A phone hold with no precheck reason is shown as waiting for upload.
                item.localPhoneHold != null -> {
                    holder.showPendingPhoneUpload(item)
                    false
                }
                item.cardFileInfoEntity?.isLocalOnly == true -> {
                    holder.showSavedOnPhone(item)
                    false
                }
                // A terminal recording-source failure code rejects the recording outright, ahead
                // of any review or transcription state.
                RecordingSourceFailure.isTerminal(item.cardFileInfoEntity?.recordingSourceErrorCode) -> {
                    holder.showRecordingSourceRejected()
                    false
                }
                // Any of three signals selects the long-recording review: the status helper, the
                // review state string, or local file status 12.
                HomeAudioTranscriptionStatus.isAwaitingReview(
                    meetingTaskStatus,
                    meetingTaskStatusText
                ) || item.cardVo?.payload?.temp?.transcriptionReview?.state == "awaiting_review" ||
                    item.cardFileInfoEntity?.status == 12 -> {
                    holder.showLongRecordingReview()
                    false
                }
                // Also checks the review store by card id or device file key, for cards whose own
                // fields do not yet show the review.
                LongRecordingReviews.isWaiting(
                    holder.cardView.context,
                    item.cardVo?.card_id,
                    item.cardFileInfoEntity?.deviceFileKey
                ) -> {
                    holder.showLongRecordingReview()
                    false
                }
                // Placed before the upload and failure checks, so a card the server reports as
                // completed shows its preview even if other flags are still set.
                HomeCardActionEligibility.serverCompleted(item) -> true
                // Uses the cached network fact, so the offline variant can lag a real change by up
                // to the cache lifetime.
                item.ossUploadInFlight -> {
                    holder.showAudioUploading(getApiNetworkAvailable())
                    false
                }
                HomeAudioTranscriptionStatus.isSmallAudioRejected(
                    meetingTaskStatus,
                    meetingTaskStatusText
                ) -> {
                    holder.showAudioFileProblem(meetingTaskStatusText)
                    false
                }
                // Local pipeline cards with a file status below 10 (a missing status counts as 0)
                // render from the local status. They also get the network fact and the quota
                // upsell for the branches that use them.
                HomeCardActionEligibility.shouldRenderLocalPipeline(item) &&
                    (item.cardFileInfoEntity?.status ?: 0) < 10 -> {
                    holder.updateFileTransStatus(
                        item.cardFileInfoEntity?.status ?: 0,
                        0,
                        item,
                        networkAvailable = getApiNetworkAvailable(),
                        upsellAction = quotaUpsellAction,
                        onUpsellClick = onQuotaUpsellClick
                    )
                    false
                }
                meetingTaskStatus == TRANS_STATUS_COMPLETED -> true
                HomeAudioTranscriptionStatus.isNoSpeechFailure(meetingTaskStatus, meetingTaskStatusText) -> {
                    holder.showNoSpeechDetected(item)
                    false
                }
                HomeAudioTranscriptionStatus.isQuotaExhaustedFailure(meetingTaskStatus, meetingTaskStatusText) -> {
                    holder.showTranscriptionQuotaExhausted(quotaUpsellAction, onQuotaUpsellClick)
                    false
                }
                // A retryable failure reuses the status-8 rendering, which shows a failure text
                // and the retry button.
                HomeAudioTranscriptionStatus.isRetryableTranscriptionFailure(meetingTaskStatus, meetingTaskStatusText) -> {
                    holder.updateFileTransStatus(8, 0, item)
                    false
                }
                HomeAudioTranscriptionStatus.isPermanentSessionFailure(meetingTaskStatus, meetingTaskStatusText) -> {
                    holder.showTranscriptionIncomplete(meetingTaskStatusText)
                    false
                }
                // Meeting status 6 is routed to the audio problem state, whose text is chosen from
                // the status text.
                meetingTaskStatus == 6 -> {
                    holder.showAudioFileProblem(meetingTaskStatusText)
                    false
                }
                // Any remaining status at or above FAILED is shown as an incomplete transcription.
                meetingTaskStatus >= TRANS_STATUS_FAILED -> {
                    holder.showTranscriptionIncomplete()
                    false
                }
                // A started task with no local file shows the processing state only when the cloud
                // record names a recording audio file. Otherwise the reset layout stays as is.
                meetingTaskStatus == TRANS_STATUS_START && item.cardFileInfoEntity == null -> {
                    if (item.cardVo?.payload?.info?.audioRef?.recordingAudioFileName != null) {
                        holder.updateFileTransStatus(10, 0, item)
                    }
                    false
                }
                // Falls back to rendering the local file's own status, with 0 when it is missing.
                item.cardFileInfoEntity != null -> {
                    holder.updateFileTransStatus(item.cardFileInfoEntity?.status ?: 0, 0, item)
                    false
                }
                else -> {
                    holder.updateFileTransStatus(10, 0, item)
                    false
                }
            }
            // Runs after every branch. It normalises the title and digest the branch left, hides
            // the details when they are blank, and binds the preview only when the branch returned
            // true. Otherwise it clears the preview.
            holder.formatRecordingDisplay(item.cardVo.takeIf { showsServerPreview })
            // Failure feedback is bound after the status so it reflects the same status and text.
            // It is hidden in selection mode.
            holder.bindFailureFeedback(
                item,
                meetingTaskStatus,
                meetingTaskStatusText,
                selectionMode
            )
            // Selection is applied last, so its overlay clearing wins over whatever the status
            // branch showed. A card counts as selected only with a non-blank key.
            holder.bindSelection(selectionMode, isSelectable, cardId.isNotBlank() && selectedIds().contains(cardId))
        } else if (holder is ShimmerViewHolder) {
            // Shimmer runs while bound and is stopped in onViewRecycled.
            holder.startShimmer()
        }
    }

    /**
     * A closure may act only if selection mode is off, the holder still has a position, the card
     * is on screen, and the tag is still the exact token from that bind. Identity comparison means
     * a later bind's token never matches an older closure.
     */
    private fun AudioCardViewHolder.menuBindingCurrent(bindingToken: Any): Boolean = !selectionMode &&
        bindingAdapterPosition != RecyclerView.NO_POSITION &&
        cardView.isAttachedToWindow &&
        cardView.getTag(R.id.tag_local_recording_menu_binding) === bindingToken

    // A row trigger may outlive the card it was bound to. Both triggers require the exact binding
    // that created them, then re-read the row currently at the holder's position.
    private fun currentCloudSwipeCard(
        boundCardId: String?,
        holder: AudioCardViewHolder,
        bindingToken: Any
    ): HomeCardTask.Card? {
        // The cloud path needs a cloud id from the bind. It re-reads the row now at the holder's
        // position and requires the same card id and that the card is still selectable. If rows
        // shifted and another card now sits there, the ids differ and the swipe does nothing.
        if (!holder.menuBindingCurrent(bindingToken) || boundCardId == null) return null
        return (itemAt(holder.bindingAdapterPosition) as? HomeCardTask.Card)
            ?.takeIf { it.cardVo?.card_id == boundCardId && isSelectable(it) }
    }

    private fun currentLocalSwipeCard(
        boundCardId: String?,
        holder: AudioCardViewHolder,
        bound: HomeCardTask,
        bindingToken: Any
    ): HomeCardTask.Card? {
        // The local path applies only to rows that had no cloud id when bound.
        if (!holder.menuBindingCurrent(bindingToken) || boundCardId != null) return null
        val current = itemAt(holder.bindingAdapterPosition) as? HomeCardTask.Card ?: return null
        val boundCard = bound as HomeCardTask.Card
        // A bound phone hold is matched by session id. Without a hold, the local file ids must
        // match and the current row must still be locally manageable.
        val sameLocal = boundCard.localPhoneHold?.let { hold ->
            current.localPhoneHold?.sessionId == hold.sessionId
        } ?: (
            boundCard.cardFileInfoEntity?.id == current.cardFileInfoEntity?.id &&
                isLocalManageable(current)
            )
        // A row that has gained a cloud card id since binding is rejected from the local path.
        return current.takeIf { sameLocal && current.cardVo?.card_id.isNullOrBlank() }
    }

    /**
     * The token tag is cleared on itemView and, for audio rows, on cardView as well, since there
     * the two differ. Menu and swipe closures from the old bind then fail their binding check.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        holder.itemView.setTag(R.id.tag_local_recording_menu_binding, null)
        if (holder is AudioCardViewHolder) {
            holder.cardView.setTag(R.id.tag_local_recording_menu_binding, null)
        }
        if (holder is ShimmerViewHolder) {
            holder.stopShimmer()
        }
    }

    /**
     * Skips non-card rows, cards without a cloud id and cards already read. Otherwise it records
     * the read, with the account-level flag from serverTarget and the card's user id, then rebinds
     * the row so its unread dot disappears.
     */
    private fun handleCardClickForUnread(context: Context, item: HomeCardTask, position: Int) {
        val data = item as? HomeCardTask.Card ?: return
        val cardId = data.cardVo?.card_id.orEmpty()
        if (cardId.isBlank() || isCardRead(context, data.cardVo, cardId)) return
        val root = data.cardVo?.let { AccountReadGuideSync.serverTarget(it) } == true

        ReadCardStore.markRead(
            context,
            cardId,
            root,
            data.cardVo?.user_id.orEmpty()
        )
        // The position comes from the holder at tap time. NO_POSITION means the row has left the
        // adapter, so there is nothing to rebind.
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int = cards.size

    /**
     * Holder for non-audio cards: title, digest, time, duration, recording mode, unread dot and a
     * type-based icon. It has no swipe row and no selection handling.
     */
    class TodoCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val todoTitle: TextView = itemView.findViewById(R.id.card_title)
        private val todoDetails: TextView = itemView.findViewById(R.id.card_details)
        private val imageView: ImageView = itemView.findViewById(R.id.leftImg)
        private val cardTime: TextView = itemView.findViewById(R.id.card_time)
        private val cardDurationGroup: View = itemView.findViewById(R.id.cardDurationGroup)
        private val cardDuration: TextView = itemView.findViewById(R.id.card_duration)
        private val unreadDotContainer: View = itemView.findViewById(R.id.unreadDotContainer)

        fun bind(todoCard: HomeCardTask.Card) {
            todoTitle.text = todoCard.title
            // The title projection is applied only to transcript cards. Other cards pass null and
            // keep the plain title.
            RecordingTitleProjection.bind(todoTitle, todoCard.cardVo?.takeIf { it.type == "transcript" })
            todoDetails.text = todoCard.desc
            RecordingTitleProjection.bindPreview(
                todoDetails,
                todoCard.cardVo?.takeIf { it.type == "transcript" }
            )
            val context: Context = itemView.context
            cardTime.text = resolveCardDisplayTime(context, todoCard)
            // The time row is hidden when no display time could be resolved.
            cardTime.visibility = if (cardTime?.text?.isNotEmpty() == true) View.VISIBLE else View.GONE
            val source = todoCard.homeRecordingSource()
            bindRecordingMode(
                itemView,
                RecordingModePresentation.forHome(
                    source,
                    todoCard.cardVo?.payload?.info?.resolvedRecordingMode
                )
            )
            // The duration from the cloud record comes first, told whether the card has a local
            // precheck reason. Only if that yields null does the local file's duration or measured
            // duration take over, and with neither available the duration group is hidden.
            val duration = homeCardDurationText(
                todoCard.cardVo?.payload?.info,
                HomeAudioTranscriptionStatus.localPrecheckReason(
                    todoCard.cardVo?.payload?.temp?.meetingTaskStatus,
                    todoCard.cardVo?.payload?.temp?.meetingTaskStatusText
                ) != null
            ) ?: homeLocalRecordingDurationText(
                todoCard.cardFileInfoEntity?.duration,
                todoCard.cardFileInfoEntity?.measuredDurationMs
            )
            if (duration != null) {
                cardDuration.text = duration
                cardDurationGroup.visibility = View.VISIBLE
            } else {
                cardDurationGroup.visibility = View.GONE
            }
            val cardId = todoCard.cardVo?.card_id.orEmpty()
            // Plain cards show the unread dot whenever their cloud id is unread. Audio cards add a
            // completion check.
            val unread = cardId.isNotBlank() &&
                !isCardRead(context, todoCard.cardVo, cardId)
            unreadDotContainer.visibility = if (unread) View.VISIBLE else View.GONE

            // A recycled holder may carry an earlier row's tint and description, so both are
            // cleared before the icon is set.
            imageView?.clearColorFilter()
            imageView?.contentDescription = null

            // Types 1 and 4 show the recording-source icon, while 2 and 3 show fixed chat and note
            // icons with neutral source styling.
            when (todoCard.type) {
                1 -> {
                    bindRecordingSource(itemView, source)
                }
                2 -> {
                    styleHomeRecordingSource(itemView, imageView, false)
                    imageView?.setImageResource(R.mipmap.ic_chat)
                }
                3 -> {
                    styleHomeRecordingSource(itemView, imageView, false)
                    imageView?.setImageResource(R.mipmap.ic_note)
                }
                4 -> {
                    bindRecordingSource(itemView, source)
                }
            }
        }
    }

    /**
     * Headers show a title from groupTitleRes and an optional count. Only the EARLIER bucket can
     * collapse and shows a chevron.
     */
    class GroupHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.group_header_title)
        private val count: TextView = itemView.findViewById(R.id.group_header_count)
        private val chevron: ImageView = itemView.findViewById(R.id.group_header_chevron)

        fun bind(header: HomeCardTask.GroupHeader, onToggle: (HomeDateGrouping.Bucket) -> Unit) {
            title.setText(groupTitleRes(header.bucket))
            // A null count hides the count view instead of showing an empty text.
            count.visibility = if (header.count == null) View.GONE else View.VISIBLE
            count.text = header.count?.toString().orEmpty()
            chevron.visibility = if (header.bucket == HomeDateGrouping.Bucket.EARLIER) View.VISIBLE else View.GONE
            if (header.bucket == HomeDateGrouping.Bucket.EARLIER) {
                // The chevron is turned -90 degrees while the bucket is collapsed and 0 while it
                // is expanded. A tap hands the bucket to the toggle callback.
                chevron.rotation = if (header.collapsed) -90f else 0f
                itemView.setOnClickListener { onToggle(header.bucket) }
            } else {
                // Removing the listener does not reset clickability on an Android View, so the
                // flag is cleared explicitly for non-collapsible headers.
                itemView.setOnClickListener(null)
                itemView.isClickable = false
            }
        }
    }

    class FooterCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class PaginationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Empty-state row whose title and subtitle depend on the state's reason. Recording actions are
     * shown only for NO_RECORDINGS.
     */
    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = ItemEmptyStateBinding.bind(itemView)

        fun bind(
            state: HomeCardTask.EmptyState,
            showAddDeviceGuidance: Boolean,
            onRecordingOptions: (() -> Unit)?
        ) {
            // The when has no else branch, so it must cover every Reason. The second value is null
            // when the row shows no subtitle.
            val (titleRes, subtitleRes) = when (state.reason) {
                HomeCardTask.EmptyState.Reason.LOADING -> R.string.loading_data to null
                HomeCardTask.EmptyState.Reason.LOAD_FAILED ->
                    R.string.home_load_failed_title to R.string.home_load_failed_subtitle
                HomeCardTask.EmptyState.Reason.OFFLINE_FILTER ->
                    R.string.home_filter_offline_title to R.string.home_filter_offline_subtitle
                HomeCardTask.EmptyState.Reason.NO_RECORDINGS ->
                    R.string.home_empty_title to
                        if (showAddDeviceGuidance) R.string.home_empty_add_recorder else null
                HomeCardTask.EmptyState.Reason.NO_FILTER_RESULTS ->
                    R.string.home_filter_empty_title to R.string.home_filter_empty_subtitle
            }
            binding.emptyTitle.setText(titleRes)
            binding.emptySubtitle.visibility = if (subtitleRes == null) View.GONE else View.VISIBLE
            // The subtitle text is null when there is no resource, and the view is then hidden
            // above.
            binding.emptySubtitle.text = subtitleRes?.let(itemView.context::getString)
            val showRecordingActions = state.reason == HomeCardTask.EmptyState.Reason.NO_RECORDINGS
            binding.emptyIcon.visibility = if (showRecordingActions) View.VISIBLE else View.GONE
            // The recording options button is hidden while add-device guidance is shown.
            binding.emptyRecordingOptions.visibility =
                if (showRecordingActions && !showAddDeviceGuidance && onRecordingOptions != null)
                    View.VISIBLE else View.GONE
            // The listener is attached only when the button is visible, so a hidden button never
            // fires a stale callback.
            binding.emptyRecordingOptions.setOnClickListener(
                if (binding.emptyRecordingOptions.visibility == View.VISIBLE)
                    View.OnClickListener { onRecordingOptions?.invoke() } else null
            )
        }
    }

    /**
     * itemView is the swipe wrapper when one is given, and the card itself otherwise. All child
     * views are looked up on cardView, so both cases bind the same way.
     */
    class AudioCardViewHolder(
        val cardView: View,
        private val swipeRow: SwipeRevealDeleteRow? = null
    ) : RecyclerView.ViewHolder(swipeRow ?: cardView) {
        private val quickCleanup: ImageView = cardView.findViewById(R.id.cardQuickCleanup)
        /**
         * Written by bindQuickCleanup on every bind, and read by offerQuickCleanup when a status
         * method decides the icon may appear.
         */
        private var cleanupEnabled = false
        private val cardTime: TextView = cardView.findViewById(R.id.card_time)
        private val todoTitle: TextView = cardView.findViewById(R.id.card_title)
        private val todoDetails: TextView = cardView.findViewById(R.id.card_details)
        private val imageView: ImageView = cardView.findViewById(R.id.leftImg)
        private val uploadStatusBtn: TextView = cardView.findViewById(R.id.uploadStatusBtn)
        // 文件转写状态按钮为Lottie动画图标
        private val transStatusBtn: LottieAnimationView = cardView.findViewById(R.id.transStatusBtn)
        private val cardStatus: View = cardView.findViewById(R.id.cardStatus)
        // 重试按钮
        private val reloadBtn: ImageView = cardView.findViewById(R.id.reloadBtn)
        private val localCloudAction: ImageButton = cardView.findViewById(R.id.local_cloud_action)
        // 上传相关按钮
        private val uploadBtn: ImageView = cardView.findViewById(R.id.uploadBtn)
        private val uploadBtnLayout: FrameLayout = cardView.findViewById(R.id.uploadBtnLayout)
        private val cardDurationGroup: View = cardView.findViewById(R.id.cardDurationGroup)
        private val cardDuration: TextView = cardView.findViewById(R.id.card_duration)

        private val unreadDotContainer: View = cardView.findViewById(R.id.unreadDotContainer)
        private val sampleBadge: TextView = cardView.findViewById(R.id.cardSampleBadge)
        // 多选：选中态指示器
        private val selectIndicator: ImageView = cardView.findViewById(R.id.selectIndicator)
        // 配额耗尽时的升级入口
        private val quotaUpsell: TextView = cardView.findViewById(R.id.cardQuotaUpsell)
        var onPhoneAiRetry: ((HomeCardTask.Card) -> Unit)? = null
        var onAiConsentRequired: ((HomeCardTask.Card) -> Unit)? = null
        var onQuickCleanup: ((HomeCardTask.Card) -> Unit)? = null
        var onLongRecordingReview: ((HomeCardTask.Card) -> Unit)? = null

        internal fun bindRecordingSwipe(
            canReveal: () -> Boolean,
            requestDelete: () -> Unit,
            requestMore: () -> Unit,
            offersAccessibilityAction: Boolean
        ) {
            // Without a swipe row this does nothing. Note that the wrapper's bind takes the
            // accessibility flag before requestMore.
            swipeRow?.bind(canReveal, requestDelete, offersAccessibilityAction, requestMore)
        }

        /**
         * The icon starts hidden. The label says card delete when a cloud id exists and local
         * delete otherwise. The tap handler is replaced on every bind, so it always refers to this
         * bind's card.
         */
        fun bindQuickCleanup(card: HomeCardTask.Card, offered: Boolean) {
            cleanupEnabled = offered
            quickCleanup.visibility = View.GONE
            val cardId = card.cardVo?.card_id
            // 有云端卡片 id 时标注为删除卡片，否则为本地删除。
            val label = cardView.context.getString(
                if (cardId.isNullOrBlank()) R.string.recording_quick_delete_local
                else R.string.home_card_delete
            )
            quickCleanup.contentDescription = label
            quickCleanup.tooltipText = label
            quickCleanup.setOnClickListener {
                Log.i(
                    "RecordingCleanup",
                    "event=tap enabled=$offered handler=${onQuickCleanup != null}"
                )
                // The tap checks both the offer captured at bind and the current visibility, so a
                // tap on an icon a status method never showed does nothing.
                if (offered && quickCleanup.visibility == View.VISIBLE) {
                    onQuickCleanup?.invoke(card)
                }
            }
        }

        private fun offerQuickCleanup() {
            quickCleanup.visibility = if (cleanupEnabled) View.VISIBLE else View.GONE
        }

        /** 当前显示的标题文本。 */
        fun getDisplayedTitle(): String? = todoTitle.text?.toString()

        /**
         * In selection mode the cloud action and upload controls are hidden on every audio row.
         * The other overlays are cleared only on selectable rows. The background is always reset,
         * and the highlight is shown only for a selectable, selected row.
         */
        fun bindSelection(selectionMode: Boolean, selectable: Boolean, selected: Boolean) {
            if (selectionMode) {
                localCloudAction.visibility = View.GONE
                uploadBtnLayout.visibility = View.GONE
            }
            val inMode = selectionMode && selectable
            selectIndicator.visibility = if (inMode) View.VISIBLE else View.GONE
            if (inMode) {
                // 选择模式下清空单卡专属叠加（转写动画 / 上传状态 / 重试等）。
                unreadDotContainer.visibility = View.GONE
                cardStatus.visibility = View.GONE
                reloadBtn.visibility = View.GONE
                quotaUpsell.visibility = View.GONE
                uploadStatusBtn.visibility = View.GONE
                transStatusBtn.cancelAnimation()
                transStatusBtn.visibility = View.GONE
                selectIndicator.setImageResource(
                    if (selected) R.drawable.ic_fig_home_select_checked
                    else R.drawable.ic_fig_home_select_unchecked
                )
            }
            // 选中卡片高亮。
            cardView.setBackgroundResource(
                if (inMode && selected) R.drawable.bg_home_card_item_selected else R.drawable.bg_home_card_item
            )
        }

        /**
         * Sets the base title, digest, time, duration, badges and icon. The adapter's status
         * branch then overwrites parts of this for the card's current state.
         */
        fun bind(todoCard: HomeCardTask.Card) {
            todoTitle.text = todoCard.title
            RecordingTitleProjection.bind(
                todoTitle,
                todoCard.cardVo?.takeIf { it.type == "transcript" }
            )
            todoDetails.text = todoCard.desc
            cardTime.text = resolveCardDisplayTime(cardView.context, todoCard)
            cardTime.visibility =
                if (cardTime?.text?.isNotEmpty() == true) View.VISIBLE else View.GONE
            val source = todoCard.homeRecordingSource()
            bindRecordingMode(
                cardView,
                RecordingModePresentation.forHome(
                    source,
                    todoCard.cardVo?.payload?.info?.resolvedRecordingMode
                )
            )
            // For the local fallback, a phone hold's duration replaces the local file's measured
            // duration.
            val duration = homeCardDurationText(
                todoCard.cardVo?.payload?.info,
                HomeAudioTranscriptionStatus.localPrecheckReason(
                    todoCard.cardVo?.payload?.temp?.meetingTaskStatus,
                    todoCard.cardVo?.payload?.temp?.meetingTaskStatusText
                ) != null
            ) ?: homeLocalRecordingDurationText(
                todoCard.cardFileInfoEntity?.duration,
                todoCard.localPhoneHold.let { hold ->
                    if (hold != null) hold.durationMs else todoCard.cardFileInfoEntity?.measuredDurationMs
                }
            )
            if (duration != null) {
                cardDuration.text = duration
                cardDurationGroup.visibility = View.VISIBLE
            } else {
                cardDurationGroup.visibility = View.GONE
            }
            val isSample = SampleCards.isSample(todoCard)
            sampleBadge.visibility = if (isSample) View.VISIBLE else View.GONE
            val cardMeetingStatus = HomeCardActionEligibility.effectiveMeetingTaskStatus(todoCard)
            val cardId = todoCard.cardVo?.card_id.orEmpty()
            // 未读蓝点只对已完成转写的非示例卡显示。
            val unread = !isSample && cardMeetingStatus == TRANS_STATUS_COMPLETED && cardId.isNotBlank() &&
                !isCardRead(cardView.context, todoCard.cardVo, cardId)
            unreadDotContainer.visibility = if (unread) View.VISIBLE else View.GONE
            imageView?.clearColorFilter()
            imageView?.contentDescription = null

            when (todoCard.type) {
                1 -> {
                    bindRecordingSource(cardView, source)
                }
                2 -> {
                    styleHomeRecordingSource(cardView, imageView, false)
                    imageView?.setImageResource(R.mipmap.ic_chat)
                }
                3 -> {
                    styleHomeRecordingSource(cardView, imageView, false)
                    imageView?.setImageResource(R.mipmap.ic_note)
                }
                4 -> {
                    bindRecordingSource(cardView, source)
                }
            }

            // The upload layout starts hidden and the cloud action button is configured from the
            // local file info; selection mode may hide both again later.
            uploadBtnLayout.visibility = View.GONE
            LocalRecordingCloudAction.bind(localCloudAction, todoCard.cardFileInfoEntity)
            //这里有点绕：点击重试按钮要根据之前的状态来判断要被如何处理的
            ClickEffectUtils.playClickEffect90(reloadBtn)
            // The retry tap is routed by the card's current state. A local precheck replays a card
            // tap, and a pending long-recording review opens the review. Everything else goes
            // through the retry router with the current consent state.
            reloadBtn.setOnClickListener { view ->
                if (todoCard.cardVo?.payload?.temp?.let {
                        HomeAudioTranscriptionStatus.localPrecheckReason(
                            it.meetingTaskStatus,
                            it.meetingTaskStatusText
                        )
                    } != null) {
                    cardView.performClick()
                    return@setOnClickListener
                }
                // 等待长录音审核时，按钮打开审核而不是重试。
                if (todoCard.cardFileInfoEntity?.status == 12 ||
                    HomeAudioTranscriptionStatus.isAwaitingReview(
                        todoCard.cardVo?.payload?.temp?.meetingTaskStatus,
                        todoCard.cardVo?.payload?.temp?.meetingTaskStatusText
                    ) ||
                    todoCard.cardVo?.payload?.temp?.transcriptionReview?.state == "awaiting_review" ||
                    LongRecordingReviews.isWaiting(
                        view.context,
                        todoCard.cardVo?.card_id,
                        todoCard.cardFileInfoEntity?.deviceFileKey
                    )
                ) {
                    onLongRecordingReview?.invoke(todoCard)
                    return@setOnClickListener
                }
                // Hidden before routing so it cannot be tapped again during the retry. It is shown
                // again only when consent is still required.
                reloadBtn.visibility = View.GONE
                when (HomeCardRetryRouter.route(todoCard, AiConsentGate.isAccepted())) {
                    HomeCardRetryRoute.NOT_RETRYABLE -> Unit
                    HomeCardRetryRoute.CONSENT_REQUIRED -> {
                        reloadBtn.visibility = View.VISIBLE
                        onAiConsentRequired?.invoke(todoCard)
                    }
                    HomeCardRetryRoute.PHONE_AI -> onPhoneAiRetry?.invoke(todoCard)
                    HomeCardRetryRoute.DEVICE_FILE_SYNC ->
                        todoCard.cardFileInfoEntity?.let { cardFile ->
                            Toast.makeText(reloadBtn.context, R.string.box_retry_enqueued, Toast.LENGTH_SHORT).show()
                            // The local file status picks the retry step: 2 or below uploads
                            // again, 3 to 5 recreates the card, 6 to 9 rebinds it. Example: status
                            // 4 recreates. A status of 10 or above starts no step.
                            when {
                                cardFile.status <= 2 -> FileSyncService.reUpLoadFileCard(
                                    reloadBtn.context, "",
                                    DeviceFileSyncManager.DeviceFile("", cardFile.fileName, cardFile.duration, "", null),
                                    cardFile.id, cardFile.deviceFileKey
                                )
                                cardFile.status <= 5 -> FileSyncService.reCreateFileCard(
                                    reloadBtn.context, "",
                                    DeviceFileSyncManager.DeviceFile("", cardFile.fileName, cardFile.duration, "", null),
                                    cardFile.id, cardFile.deviceFileKey
                                )
                                cardFile.status <= 9 -> FileSyncService.reBindFileCard(
                                    reloadBtn.context, "",
                                    DeviceFileSyncManager.DeviceFile("", cardFile.fileName, cardFile.duration, "", null),
                                    cardFile.id, cardFile.deviceFileKey
                                )
                            }
                        }
                }
            }
        }

        private fun bindConsentTap(card: HomeCardTask.Card, view: View) {
            view.setOnClickListener {
                val cardFile = card.cardFileInfoEntity ?: return@setOnClickListener
                if (!AiConsentGate.isAccepted()) {
                    onAiConsentRequired?.invoke(card)
                    return@setOnClickListener
                }
                FileSyncService.reUpLoadFileCard(
                    view.context, "",
                    DeviceFileSyncManager.DeviceFile("", cardFile.fileName, cardFile.duration, "", null),
                    cardFile.id, cardFile.deviceFileKey
                )
                Toast.makeText(view.context, R.string.home_manual_upload_triggered, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Shows the feedback host only for a failed card outside selection mode. A card counts as
         * failed when it has a terminal upload failure or a transcription failure by policy, and
         * no recovery or upload is in flight.
         */
        fun bindFailureFeedback(
            card: HomeCardTask.Card,
            status: Int,
            reason: String?,
            selectionMode: Boolean
        ) {
            val host = cardView.findViewById<LinearLayout>(R.id.failureFeedbackHost) ?: return
            val failed = !card.recoveryInFlight && !card.ossUploadInFlight &&
                (card.uploadTerminalFailed ||
                    FailureFeedbackPolicy.transcriptionFailure(status, reason))
            host.visibility = if (failed && !selectionMode) View.VISIBLE else View.GONE
            // Without a cloud record, or after a terminal upload failure, the stage is upload. It
            // is transcription when there is no raw transcript id, and summary otherwise.
            val stage = when {
                card.uploadTerminalFailed || card.cardVo == null -> "upload"
                card.cardVo?.payload?.links?.rawTranscriptId.isNullOrBlank() -> "transcription"
                else -> "summary"
            }
            // The key joins stage, card id, local id, last error time and status, so a new failure
            // produces a new key. Missing parts render as null, for example summary:x:null:null:4
            // for cloud card x with no local file. It is null when the card has not failed.
            val eventKey = if (failed) "$stage:${card.cardVo?.card_id ?: card.cardFileInfoEntity?.cardId}:" +
                "${card.cardFileInfoEntity?.id}:${card.cardFileInfoEntity?.lastErrorAt}:" +
                "$status" else null
            val failureCode = FailureFeedbackPolicy.machineCode(reason, "${stage}_failed")
            // A failure time is given only for upload-stage failures, taken from the local file's
            // last error.
            val failedAt = if (card.uploadTerminalFailed || card.cardVo == null) card.cardFileInfoEntity?.lastErrorAt else null
            val serverFailureKey = card.cardVo?.card_id ?: card.cardFileInfoEntity?.cardId
            // The target prefers audio-card plus a non-blank server id, falls back to audio-local
            // plus a positive local id, and is null when neither exists.
            val targetKey = serverFailureKey?.takeIf { it.isNotBlank() }?.let { "audio-card:$it" }
                ?: card.cardFileInfoEntity?.id?.takeIf { it > 0L }?.let { "audio-local:$it" }
            FailureFeedback.bind(
                host = host,
                key = eventKey,
                page = "home",
                operation = stage,
                stage = stage,
                errorCode = failureCode,
                occurredAtMs = failedAt,
                cardId = serverFailureKey,
                surfaceKey = targetKey
            )
        }

        /**
         * With no cloud record, the title is replaced and the details explain there is no
         * automatic upload. With one, only the details change.
         */
        fun showSavedOnPhone(card: HomeCardTask.Card) {
            val automatic = card.cardVo == null
            initItemViewStatus()
            if (automatic) {
                todoTitle.setText(R.string.device_import_saved_on_phone)
            }
            todoDetails.setText(
                if (automatic) R.string.home_local_recording_no_automatic_upload
                else R.string.device_import_saved_on_phone
            )
            todoDetails.visibility = View.VISIBLE
        }

        /**
         * The title keeps any real name and otherwise becomes the recording time. Cleanup is
         * offered here.
         */
        fun showPendingPhoneUpload(card: HomeCardTask.Card) {
            bindNoSpeechTitle(card)
            offerQuickCleanup()
            todoDetails.setText(R.string.device_import_saved_on_phone)
            todoDetails.visibility = View.VISIBLE
        }

        /**
         * A short recording gets the short-recording text, and any other reason gets the no-speech
         * text.
         */
        fun showLocalPrecheck(card: HomeCardTask.Card, reason: String) {
            initItemViewStatus()
            // 只有本地持有的录音或 LOCAL_NO_SPEECH_HELD 才改写标题并提供删除。
            if (card.localPhoneHold != null || reason == "LOCAL_NO_SPEECH_HELD") {
                bindNoSpeechTitle(card)
                offerQuickCleanup()
            }
            todoDetails.setText(
                if (reason == "LOCAL_SHORT_RECORDING_HELD")
                    R.string.recording_precheck_short
                else R.string.recording_precheck_no_speech
            )
            todoDetails.visibility = View.VISIBLE
            reloadBtn.visibility = View.GONE
        }
        /**
         * Details may use unlimited lines here; initItemViewStatus restores the two-line limit.
         */
        fun showRecordingSourceRejected() {
            initItemViewStatus()
            offerQuickCleanup()
            transStatusBtn.cancelAnimation()
            todoTitle.setText(R.string.box_card_status_upload_failed)
            todoDetails.setText(R.string.recording_source_rejected)
            todoDetails.maxLines = Int.MAX_VALUE
            todoDetails.visibility = View.VISIBLE
        }

        /** 规范显示的标题与摘要，并绑定摘要预览。 */
        fun formatRecordingDisplay(previewCard: CardVo? = null) {
            todoTitle.text = DeviceRecordingTitlePolicy.displayTitle(todoTitle.text.toString())
            todoDetails.text = DeviceRecordingTitlePolicy.displayDigest(todoDetails.text.toString())
            todoDetails.visibility = if (todoDetails.text.isNullOrBlank()) View.GONE else View.VISIBLE
            RecordingTitleProjection.bindPreview(todoDetails, previewCard)
        }

        /**
         * Several states raise maxLines to unlimited and show the reload or upsell controls. This
         * restores the two-line, control-free base layout before a new state is drawn.
         */
        fun initItemViewStatus() {
            RecordingTitleProjection.bindPreview(todoDetails, null)
            todoDetails.clearProcessingStage()
            quickCleanup.visibility = View.GONE
            todoDetails.maxLines = 2
            reloadBtn.visibility = View.GONE
            transStatusBtn.visibility = View.GONE
            cardStatus.visibility = View.GONE
            uploadBtnLayout.visibility = View.GONE
            quotaUpsell.visibility = View.GONE
            quotaUpsell.setOnClickListener(null)
        }

        /**
         * The reload button doubles as the way to open the review. The retry tap handler in bind
         * routes it there when the card is awaiting review.
         */
        fun showLongRecordingReview() {
            transStatusBtn.cancelAnimation()
            transStatusBtn.visibility = View.GONE
            uploadBtnLayout.visibility = View.GONE
            reloadBtn.visibility = View.VISIBLE
            todoTitle.setText(R.string.long_recording_title)
            todoDetails.setText(R.string.long_recording_description)
            todoDetails.maxLines = Int.MAX_VALUE
            todoDetails.visibility = View.VISIBLE
            reloadBtn.contentDescription = todoTitle.resources.getString(R.string.long_recording_view)
        }

        fun showAudioFileProblem(statusText: String? = null) {
            offerQuickCleanup()
            transStatusBtn.cancelAnimation()
            transStatusBtn.visibility = View.GONE
            uploadBtnLayout.visibility = View.GONE
            reloadBtn.visibility = View.GONE
            // A null defect, when the status text names no known defect, falls back to a generic
            // failure text.
            val (titleRes, bodyRes) = when (HomeAudioTranscriptionStatus.audioDefectFor(statusText)) {
                HomeAudioTranscriptionStatus.AudioDefect.TOO_SMALL ->
                    R.string.audio_file_too_small_title to R.string.audio_file_too_small_desc
                HomeAudioTranscriptionStatus.AudioDefect.TOO_LARGE ->
                    R.string.audio_file_too_large_title to R.string.audio_file_too_large_desc
                HomeAudioTranscriptionStatus.AudioDefect.FORMAT_UNSUPPORTED ->
                    R.string.audio_format_unsupported_title to R.string.audio_format_unsupported_desc
                HomeAudioTranscriptionStatus.AudioDefect.CORRUPTED ->
                    R.string.audio_corrupted_title to R.string.audio_corrupted_desc
                null ->
                    R.string.audio_problem_failed_title to R.string.audio_problem_failed_desc
            }
            todoTitle.text = todoTitle.resources.getString(titleRes)
            todoDetails.text = todoDetails.resources.getString(bodyRes)
        }

        /**
         * A session failure text that maps to a resource overrides the generic description.
         */
        fun showTranscriptionIncomplete(sessionFailure: String? = null) {
            offerQuickCleanup()
            transStatusBtn.cancelAnimation()
            transStatusBtn.visibility = View.GONE
            uploadBtnLayout.visibility = View.GONE
            reloadBtn.visibility = View.GONE
            todoTitle.text = todoTitle.resources.getString(R.string.audio_transcription_incomplete_title)
            todoDetails.setText(
                sessionFailure?.let(Mr20SessionFailureText::resource)
                    ?: R.string.audio_transcription_incomplete_desc
            )
        }

        /**
         * Cleanup is offered only once the meeting is no longer processing. The details are
         * cleared, so formatRecordingDisplay later hides them.
         */
        fun showDeviceMeetingStatus(message: Int, processing: Boolean) {
            if (!processing) offerQuickCleanup()
            transStatusBtn.cancelAnimation()
            transStatusBtn.visibility = View.GONE
            uploadBtnLayout.visibility = View.GONE
            reloadBtn.visibility = View.GONE
            todoTitle.setText(message)
            todoDetails.text = ""
        }

        fun showNoSpeechDetected(card: HomeCardTask.Card) {
            offerQuickCleanup()
            transStatusBtn.cancelAnimation()
            transStatusBtn.visibility = View.GONE
            uploadBtnLayout.visibility = View.GONE
            reloadBtn.visibility = View.GONE
            val statusText = card.cardVo?.payload?.temp?.meetingTaskStatusText
            // For a NO_SPEECH_DETECTED reason code the card keeps its real title when it has one.
            // The other no-speech statuses use a fixed title.
            if (HomeAudioTranscriptionStatus.reasonCode(statusText) == "NO_SPEECH_DETECTED") {
                bindNoSpeechTitle(card)
                todoDetails.setText(R.string.home_no_speech_during_transcription)
                return
            }
            todoTitle.setText(R.string.audio_no_speech_title)
            todoDetails.setText(R.string.audio_no_speech_desc)
        }

        private fun bindNoSpeechTitle(card: HomeCardTask.Card) {
            // A cloud snapshot counts as named when its title is not marked automatic (null counts
            // as not automatic) and either title field is non-blank.
            val snapshotHasName = card.cardVo?.let {
                it.titleAutomatic != true && (
                    !it.title.isNullOrBlank() || !it.payload?.info?.title.isNullOrBlank()
                )
            }
            // 快照里有真实标题就信快照；没有快照才信本地记录。
            val localHasName = card.cardVo == null && !card.cardFileInfoEntity?.title.isNullOrBlank()
            // A real name is kept as is. Otherwise the resolved display time becomes the title and
            // the separate time view is hidden to avoid showing it twice. With no resolvable time,
            // the title is left unchanged.
            if (snapshotHasName == true || localHasName) return
            // 没有真实标题时以录音显示时间作为标题。
            val recordingTime = resolveCardDisplayTime(cardView.context, card) ?: return
            RecordingTitleProjection.bind(todoTitle, null)
            todoTitle.text = recordingTime
            cardTime.visibility = View.GONE
        }

        fun showTranscriptionQuotaExhausted(
            upsellAction: QuotaUpsellPolicy.Action,
            onUpsellClick: (() -> Unit)?
        ) {
            offerQuickCleanup()
            transStatusBtn.cancelAnimation()
            transStatusBtn.visibility = View.GONE
            uploadBtnLayout.visibility = View.GONE
            todoTitle.text = todoTitle.resources.getString(R.string.quota_transcription_exhausted_title)
            todoDetails.text = QuotaResetDate.transcriptionExhausted(todoDetails.context)
            reloadBtn.visibility = View.VISIBLE
            // Upsell text by action. HIDDEN maps to null and the upsell stays hidden.
            val upsellRes = when (upsellAction) {
                QuotaUpsellPolicy.Action.HIDDEN -> null
                QuotaUpsellPolicy.Action.CONSULT -> R.string.quota_upsell_consult
                QuotaUpsellPolicy.Action.UPGRADE -> R.string.quota_upsell_upgrade
                QuotaUpsellPolicy.Action.MANAGE -> R.string.quota_upsell_manage
            }
            // The upsell is shown only when there is both a text for the action and a click
            // handler.
            if (upsellRes != null && onUpsellClick != null) {
                quotaUpsell.setText(upsellRes)
                quotaUpsell.visibility = View.VISIBLE
                quotaUpsell.setOnClickListener { onUpsellClick() }
            } else {
                quotaUpsell.visibility = View.GONE
                quotaUpsell.setOnClickListener(null)
            }
        }

        fun showAudioUploading(networkAvailable: Boolean = true) {
            // Offline, the card shows a waiting-for-network state with no animation, and no upload
            // stage is bound.
            if (!networkAvailable) {
                transStatusBtn.cancelAnimation()
                transStatusBtn.visibility = View.GONE
                todoTitle.setText(R.string.box_card_status_upload_waiting_network)
                todoDetails.setText(R.string.audio_trans_desc_offline)
                return
            }
            todoTitle.text = todoTitle.resources.getString(R.string.audio_upload_title)
            todoDetails.bindProcessingStage(HomeProcessingStage.UPLOADING)
            transStatusBtn.visibility = View.VISIBLE
            transStatusBtn.playAnimation()
        }

        private fun showServerProcessing(todoCard: HomeCardTask.Card) {
            todoTitle.text = todoTitle.resources.getString(R.string.audio_trans_title)
            val stage = HomeProcessingStage.forCard(todoCard.cardVo)
            // With no known processing stage the details are cleared, and formatRecordingDisplay
            // then hides them.
            if (stage == null) {
                todoDetails.text = ""
            } else todoDetails.bindProcessingStage(stage)
            transStatusBtn.visibility = View.VISIBLE
            transStatusBtn.playAnimation()
        }

        /**
         * 设置文件转写状态UI
         *
         * @param status 文件转写卡片的状态，对应[CardFileInfoEntity]
         * @param progress 文件转写进度
         */
        fun updateFileTransStatus(status: Int, progress: Int = 0, card: HomeCardTask.Card, networkAvailable: Boolean = true, upsellAction: QuotaUpsellPolicy.Action = QuotaUpsellPolicy.Action.HIDDEN, onUpsellClick: (() -> Unit)? = null) {
            // Cleanup is hidden first, and only the failure branches below call offerQuickCleanup.
            // progress is used only in the log line. A terminal source failure on a file that is
            // not local-only overrides every status.
            quickCleanup.visibility = View.GONE
            Log.d("HomeAdapter", "file_pipeline_render status=$status progress=$progress")
            if (card.cardFileInfoEntity?.isLocalOnly != true &&
                RecordingSourceFailure.isTerminal(card.cardFileInfoEntity?.recordingSourceErrorCode)) {
                showRecordingSourceRejected()
                return
            }
            when (status) {
                0 -> {
                    // Offline, the animation stops and the title and details switch to their
                    // waiting-for-network texts.
                    uploadBtnLayout.visibility = View.GONE
                    // 处理动画只在有网络时显示。
                    if (!networkAvailable) {
                        transStatusBtn.cancelAnimation()
                        transStatusBtn.visibility = View.GONE
                    } else {
                        transStatusBtn.visibility = View.VISIBLE
                        transStatusBtn.playAnimation()
                    }
                    todoTitle.text =
                        todoTitle.resources.getString(
                            if (!networkAvailable) R.string.box_card_status_upload_waiting_network
                            else R.string.audio_trans_title_init
                        )
                    todoDetails.text =
                        todoDetails.resources.getString(
                            if (!networkAvailable) R.string.audio_trans_desc_offline
                            else R.string.audio_trans_desc_init
                        )
                }

                1 -> {
                    showAudioUploading(networkAvailable)
                }

                2 -> {
                    // 上传失败：失败说明在 desc 区展示，并显示重试按钮
                    offerQuickCleanup()
                    todoDetails.maxLines = Int.MAX_VALUE
                    transStatusBtn.cancelAnimation()
                    transStatusBtn.visibility = View.GONE
                    // Failure counts are scoped by the local file and the current account owner
                    // fingerprint. A card without local file info uses an empty scope.
                    val policyScope = card.cardFileInfoEntity?.let {
                        BoxUploadFailureCountStore.scopeKey(
                            it,
                            AccountEpochGates.get(todoTitle.context).snapshot().ownerFingerprint
                        )
                    }.orEmpty()
                    val uploadFailureKind = BoxUploadFailureCountStore.failureKind(todoTitle.context, policyScope)
                    val uploadTerminal = BoxUploadFailureCountStore.isTerminal(todoTitle.context, policyScope)
                    // The offline variant is used only when the network is down and the recorded
                    // failure kind is NETWORK. A non-network failure while offline still shows the
                    // failed title and the detail for its kind.
                    val renderOfflineFailure = !networkAvailable && uploadFailureKind == UploadFailureKind.NETWORK
                    todoTitle.setText(
                        if (renderOfflineFailure) R.string.box_card_status_upload_waiting_network
                        else R.string.box_card_status_upload_failed
                    )
                    todoDetails.setText(
                        when {
                            RecordingSourceFailure.isTerminal(card.cardFileInfoEntity?.recordingSourceErrorCode) ->
                                R.string.recording_source_rejected
                            renderOfflineFailure -> R.string.audio_trans_failed_desc_offline
                            else -> UploadFailurePresentation.detail(
                                uploadFailureKind,
                                uploadTerminal
                            )
                        }
                    )
                    reloadBtn.visibility = View.VISIBLE
                }

                3 -> {
                    showServerProcessing(card)
                }

                5 -> {
                    // 转写失败：失败原因在 desc 区明文展示 + 重试
                    offerQuickCleanup()
                    transStatusBtn.cancelAnimation()
                    transStatusBtn.visibility = View.GONE
                    todoTitle.text = todoTitle.resources.getString(R.string.audio_trans_failed_title)
                    // The local file's stored failure reason takes precedence over the generic
                    // failure text.
                    todoDetails.text = card.cardFileInfoEntity?.failureReason ?: todoDetails.resources.getString(R.string.audio_trans_failed_desc)
                    reloadBtn.visibility = View.VISIBLE
                }

                // These statuses all show the server processing state with its stage text.
                4, 6, 7,
                10 -> showServerProcessing(card)

                8 -> {
                    // 转写失败或已取消：显示对应文案与重试按钮。
                    offerQuickCleanup()
                    transStatusBtn.cancelAnimation()
                    transStatusBtn.visibility = View.GONE
                    val meetingStatus = card.cardVo?.payload?.temp?.meetingTaskStatus
                    val meetingText = card.cardVo?.payload?.temp?.meetingTaskStatusText
                    // A user cancellation is checked first. Otherwise the text depends on whether
                    // a local file exists: file transcription failure versus phone AI failure.
                    if (HomeAudioTranscriptionStatus.isUserCancelled(meetingStatus, meetingText)) {
                        todoTitle.setText(R.string.transcription_cancelled_title)
                        todoDetails.setText(R.string.transcription_cancelled_retry)
                    } else if (card.cardFileInfoEntity != null) {
                        todoTitle.text = todoTitle.resources.getString(R.string.audio_trans_failed_title)
                        todoDetails.text = card.cardFileInfoEntity?.failureReason ?: todoDetails.resources.getString(R.string.audio_trans_failed_desc)
                    } else {
                        todoTitle.text = todoTitle.resources.getString(R.string.phone_ai_failed_title)
                        todoDetails.text = todoDetails.resources.getString(R.string.phone_ai_failed_desc)
                    }
                    reloadBtn.visibility = View.VISIBLE
                }

                // Status 9 renders the quota-exhausted state with the upsell settings passed in.
                9 ->
                    showTranscriptionQuotaExhausted(upsellAction, onUpsellClick)

                // Status 11 only stops and hides the animation. Statuses not listed leave the
                // layout as initItemViewStatus and bind set it.
                11 -> {
                    transStatusBtn.cancelAnimation()
                    transStatusBtn.visibility = View.GONE
                }

                else -> Unit
            }
        }
    }
    /**
     * Holder for loading placeholders. The adapter starts the shimmer on bind and stops it on
     * recycle.
     */
    class ShimmerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val shimmerLayout: ShimmerFrameLayout = itemView.findViewById(R.id.shimmerLayout)
        fun startShimmer() {
            shimmerLayout.startShimmer()
        }
        fun stopShimmer() {
            shimmerLayout.stopShimmer()
        }
    }
}


// The account's read state (the one setCardRead changes) wins over this device's (home's dot and the card menu).
internal fun isCardRead(context: Context, card: CardVo?, cardId: String): Boolean =
    card?.user_id?.takeIf(String::isNotBlank)?.let { AccountReadGuideSync.get(context).readOverride(it, cardId) }
        ?: ReadCardStore.isRead(context, cardId, card?.created_at)

/**
 * Card timestamp:
 * - Cloud records without a transcript type, recording source, device file or local file:
 *   meetingTime, falling back to created_at
 * - Otherwise: the recording epoch of the local hold, the cloud record or the local file
 */
internal fun resolveCardDisplayTime(ctx: Context, card: HomeCardTask.Card): String? {
    // Transcript cards, cards with a recording source or a device file key, and any card with a
    // phone hold or local file all use a recording epoch instead of the meeting time.
    val vo = card.cardVo
    val usesRecordingEpoch = vo?.type == "transcript" ||
        vo?.recordingSource != null ||
        (vo?.payload?.links?.deviceFileKey != null) ||
        card.localPhoneHold != null ||
        card.cardFileInfoEntity != null
    if (vo != null && !usesRecordingEpoch) {
        // Cloud record: priority order:
        //   payload.info.meetingTime (epoch ms) > created_at
        val meetingTimeStr = vo?.payload?.info?.meetingTime
        // A null result from formatting the meeting time falls back to the formatted created_at,
        // which may also be null.
        val cloudTimeStr = DateFormatter.formatEpochToCustom(ctx, meetingTimeStr)
        return cloudTimeStr ?: DateFormatter.formatIsoToCustomOrNull(ctx, vo.created_at)
    }
    // One instant and zone are shared by every epoch check below, so they all judge validity
    // against the same moment.
    val now = Instant.now()
    val displayZone = ZoneId.systemDefault()
    // The phone hold comes first. If the hold's epoch is rejected, the chain falls through to the
    // cloud record, or to the local file when there is no cloud record. Example: a hold with an
    // invalid time on a cloud card shows the cloud epoch.
    val localRecordingEpoch = card.localPhoneHold
        ?.let { validHomeRecordingEpoch(it.recordedAtMs, now, displayZone) }
        ?: if (vo != null) {
            homeCloudRecordingEpoch(vo, now, displayZone)
        } else {
            card.cardFileInfoEntity?.let { homeLocalRecordingEpoch(it, now, displayZone) }
        }
    // The chosen epoch is formatted in the device's zone. Null means no time line.
    return localRecordingEpoch?.let { epoch ->
        formatHomeRecordingDate(ctx, Instant.ofEpochMilli(epoch).atZone(displayZone))
    }
}

/**
 * Card "latest time" used for sorting and grouping.
 */
internal fun resolveCardSortTimeMs(
    card: HomeCardTask.Card,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): Long? {
    // A phone hold's recorded time is returned without the validity check used for display.
    card.localPhoneHold?.let { return it.recordedAtMs }

    // The meeting time is normalised to milliseconds. For transcript cards it is skipped when it
    // falls on a future date, so they fall through to later sources.
    DateFormatter.normalizeEpochToMs(card.cardVo?.payload?.info?.meetingTime)
        ?.takeIf { cloudEpoch ->
            card.cardVo?.type != "transcript" ||
                !DateFormatter.isFutureRecordingDate(cloudEpoch, now, zone)
        }
        ?.let { return it }

    // Cards without a cloud record use the time parsed from the file name when the file came from
    // a device, then the local creation time.
    if (card.cardVo == null) {
        if (card.cardFileInfoEntity?.sourceDeviceType != null) {
            DeviceRecordingTimeResolver
                .displayRecordingEpoch(card.cardFileInfoEntity?.fileName, now, zone)
                ?.let { return it }
        }
        DateFormatter.normalizeEpochToMs(card.cardFileInfoEntity?.createdAt)?.let { return it }
    }
    // Only the last path segment of the device file key is parsed. Example: a key dir/name is read
    // as name.
    card.cardVo?.payload?.links?.deviceFileKey
        ?.substringAfterLast('/')
        ?.let { key ->
            DeviceRecordingTimeResolver
                .displayRecordingEpoch(key, now, zone)
                ?.let { return it }
        }

    // The cloud creation time is the last cloud source.
    DateFormatter.parseIsoToEpochMs(card.cardVo?.created_at)?.let { return it }

    // Only files not synced from a device fall back to the time in their file name.
    if (card.cardFileInfoEntity?.sourceDeviceType == null) {
        // Reached only when no earlier source gave a time. Device-synced files then end with null
        // instead of a file-name time.
        return DateFormatter.parseFileNameToEpochMs(card.cardFileInfoEntity?.fileName)
    }

    return null
}

/**
 * The when lists every bucket without an else, so adding a bucket requires a title here. The
 * header holder uses it for its title.
 */
internal fun groupTitleRes(bucket: HomeDateGrouping.Bucket): Int = when (bucket) {
    HomeDateGrouping.Bucket.PENDING_UPLOAD -> R.string.home_group_pending_upload
    HomeDateGrouping.Bucket.TODAY -> R.string.home_group_today
    HomeDateGrouping.Bucket.YESTERDAY -> R.string.home_group_yesterday
    HomeDateGrouping.Bucket.THIS_WEEK -> R.string.home_group_this_week
    HomeDateGrouping.Bucket.LAST_WEEK -> R.string.home_group_last_week
    HomeDateGrouping.Bucket.EARLIER -> R.string.home_group_earlier
}
