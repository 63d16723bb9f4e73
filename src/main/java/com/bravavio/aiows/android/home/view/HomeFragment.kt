/*
 * Builds the home recordings list and the header around it, and keeps them in step with several
 * sources. renderMessages is where the rows are rebuilt. It reads the card cache, the view model's
 * filter, paging and sample state, the pending-upload ledger rows and the phone holds. Observers,
 * multi-select, local actions and event bus events call it again. refreshData and loadNextPage
 * write server pages into the cache. A filtered read is built with a visit ticket, a filter
 * generation and an account snapshot, which isCurrentRequest compares. Each render also restarts
 * or keeps the polling of cards the server still processes.
 */
package com.bravavio.aiows.android.home.view

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceFileManagerActivity
import com.bravavio.aiows.android.box.device.DeviceManagementActivity
import com.bravavio.aiows.android.box.device.DeviceScanActivity
import com.bravavio.aiows.android.box.device.DeviceSettingsActivity
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.PermissionManager
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPresentation
import com.bravavio.aiows.android.box.filesync.HomeSyncProjection
import com.bravavio.aiows.android.box.filesync.ImportTaskActivity
import com.bravavio.aiows.android.box.device.observeMr20RecordingNotices
import com.bravavio.aiows.android.box.filesync.ImportTaskRepository
import com.bravavio.aiows.android.box.filesync.LocalRecordingCloudAction
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.MessageCardRequest
import com.bravavio.aiows.android.common.network.VisibleReadSession
import com.bravavio.aiows.android.common.network.bean.CloudSelectionScope
import com.bravavio.aiows.android.common.privacy.DisplayReadDiagnostics
import com.bravavio.aiows.android.databinding.FragmentHomeBinding
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.gift.NewCustomerGiftController
import com.bravavio.aiows.android.home.actions.HomeCardActionsController
import com.bravavio.aiows.android.home.actions.LocalRecordingActions
import com.bravavio.aiows.android.home.actions.QuotaSelectionRetry
import com.bravavio.aiows.android.home.actions.TranscriptionRecoveryController
import com.bravavio.aiows.android.home.adapter.HomeAdapter
import com.bravavio.aiows.android.home.adapter.HomeCardRetryRoute
import com.bravavio.aiows.android.home.adapter.HomeCardRetryRouter
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.CardFilterSheet
import com.bravavio.aiows.android.home.filter.HomeDateGrouping
import com.bravavio.aiows.android.home.filter.HomeFilterEntryRule
import com.bravavio.aiows.android.home.filter.HomeListProjection
import com.bravavio.aiows.android.home.filter.HomePendingUploads
import com.bravavio.aiows.android.home.filter.HomeRecordingSources
import com.bravavio.aiows.android.home.guide.HomeRecordActionsGuideController
import com.bravavio.aiows.android.home.guide.HomeRecordActionsGuideStore
import com.bravavio.aiows.android.home.mr20.Mr20DayPreviewController
import com.bravavio.aiows.android.home.multiselect.HomeMultiSelectController
import com.bravavio.aiows.android.home.search.GlobalSearchActivity
import com.bravavio.aiows.android.home.viewmodel.CardViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModelFactory
import com.bravavio.aiows.android.subscription.QuotaRecoveryPolicy
import com.bravavio.aiows.android.subscription.view.SubscriptionActivity
import com.bravavio.aiows.android.trans.CardMapper
import com.bravavio.aiows.android.trans.PreTranscriptionPlayerRoute
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewController
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The home tab: the recordings list from the local card cache, refreshed from the server, with the
 * sample cards the server sends while the account has few recordings. Recording from the phone
 * starts here (the bottom-nav mic hands its request over).
 */
class HomeFragment : BaseFragment<FragmentHomeBinding>() {

    override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentHomeBinding =
        { inflater, container, _ -> FragmentHomeBinding.inflate(inflater, container, false) }

    /**
     * All three are set in onViewCreated, before anything reads them.
     */
    internal lateinit var homeViewModel: HomeViewModel
    internal lateinit var cardRepository: CardRepository
    internal lateinit var adapter: HomeAdapter

    /** The rows the list shows, in display order. */
    internal val messages: MutableList<HomeCardTask> = ArrayList()

    /** Sample card ids of the last render; null before the first sample signal. */
    internal var renderedSampleCardIds: List<String>? = null

    /**
     * Cancelled at the start of each render, so only the latest render writes the rows.
     */
    private var renderJob: Job? = null
    /**
     * Cancelled by each refreshData, so only the latest first-page read completes.
     */
    private var refreshJob: Job? = null
    /**
     * A second next-page read is held off by the view model's tryBeginPageLoad, not by cancelling
     * this job.
     */
    private var pageJob: Job? = null
    private var filterJob: Job? = null
    /**
     * Incremented on every loadFilteredPage call, including calls that only re-render. A filtered
     * read started earlier then no longer matches in isCurrentRequest.
     */
    private var filterGeneration = 0L
    /**
     * The processing-card poll loop; it is kept, restarted or cancelled after each render.
     */
    private var pollJob: Job? = null

    /** Date groups the user folded (the EARLIER header's chevron). */
    private val collapsedGroups = mutableSetOf<HomeDateGrouping.Bucket>()

    /** Local recordings of the account that the filtered list was read with. */
    internal var filteredLocalRecordings: List<CardFileInfoEntity> = emptyList()

    /** The home list's visit: a next-page read started in an earlier visit is not applied. */
    internal val displayReads = VisibleReadSession()

    /**
     * Resolved with requireContext on first use, so it is only valid once the fragment is
     * attached.
     */
    internal val bleDeviceManager: BleDeviceManager by lazy { BleDeviceManager.getInstance(requireContext()) }

    internal val recordingManager: RecordingManager by lazy { RecordingManager.getInstance(requireContext()) }

    /** The long-recording review banner's controller, laid out again after the task bar renders; home builds none yet. */
    internal var longRecordingReviews: LongRecordingReviewController? = null

    /** The header's device capsule; its projection (import, OTA) drives the task summary bar. */
    internal lateinit var deviceStatusView: DeviceStatusView

    /** Multi-select of the list's cards (long press), with its top bar and deletion. */
    internal var multiSelectController: HomeMultiSelectController? = null

    /** A cloud card's menu (long press): read state, play, download, rename, share, export, select, delete. */
    internal var cardActions: HomeCardActionsController? = null

    /** The card menu's transcription recovery: the cards that failed for quota, chosen and retried one by one. */
    internal var transcriptionRecovery: TranscriptionRecoveryController? = null

    /** The record-actions guide: points at the first finished recording until its menu was opened once. */
    internal var recordActionsGuide: HomeRecordActionsGuideController? = null

    /** Phone recordings kept on the phone awaiting recovery: the list's local hold rows and their menu. */
    internal var pendingPhoneRecordings: HomePendingPhoneRecordings? = null

    /** The MR20 day preview, shown in place of the list while the active device is an MR20. */
    internal var mr20DayPreview: Mr20DayPreviewController? = null
    /**
     * Kept from onViewCreated so that a preview created later, when an MR20 becomes active, can
     * restore its state.
     */
    private var mr20SavedState: Bundle? = null

    /**
     * False once the view is gone, so callers need no view check of their own.
     */
    internal val mr20PreviewVisible: Boolean
        get() = isViewAlive() && mBinding.mr20DayPreview.root.isVisible

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        mr20SavedState = savedInstanceState
        cardRepository = CardRepository.getInstance(context)
        // Scoped to the activity, so the filter, paging and sample state outlive this fragment's
        // view.
        homeViewModel = ViewModelProvider(requireActivity(), HomeViewModelFactory.forContext(context))[HomeViewModel::class.java]
        // Starts empty; rows arrive only through renderMessages.
        adapter = HomeAdapter(ArrayList(), context)
        mBinding.homeRecyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter's binds cancel their item view's animations (the click effect's): no item animator runs on them.
        mBinding.homeRecyclerView.itemAnimator = null
        mBinding.homeRecyclerView.adapter = adapter
        mBinding.refreshLayout.setOnRefreshListener { refreshData() }
        // The footer's retry reuses the next-page path.
        adapter.onRetryNextPage = { loadNextPage() }
        mBinding.homeFilterEntry.setOnClickListener { showFilterSheet() }
        mBinding.settingbtn.setOnClickListener { startActivity(Intent(context, AppSettingsActivity::class.java)) }
        mBinding.btnSearch.setOnClickListener { startActivity(GlobalSearchActivity.intent(context)) }
        mBinding.homeAddDeviceCard.setOnClickListener { startActivity(Intent(context, DeviceScanActivity::class.java)) }
        // The controller reads the selection and rows through lambdas, re-renders the list through
        // renderMessages, and hides the task summary bar while selecting.
        multiSelectController = HomeMultiSelectController(
            requireActivity() as AppCompatActivity,
            viewLifecycleOwner,
            mBinding,
            { adapter.selection },
            { messages },
            { renderMessages() },
            { renderMessages() },
            { refreshSortBar() },
            { selecting -> mBinding.homeTaskSummaryBar.setPresentationSuppressed(selecting) },
            cloudScope = {
                CloudSelectionScope(filters = homeViewModel.filterState.value.query.toCloudSelectionParams(Instant.now(), ZoneId.systemDefault()))
            },
        ).also { it.setup() }
        // Home's gift entry: its open goes to the chat's gift dialog, its close dismisses it.
        NewCustomerGiftController(requireActivity(), viewLifecycleOwner, mBinding.homeGiftEntry.root, false)
        pendingPhoneRecordings = HomePendingPhoneRecordings(requireActivity(), viewLifecycleOwner, mBinding.pendingPhoneRecordingsBanner, { renderMessages() })
        // Returns true only when the card has a local hold and the pending-recordings controller
        // reports its menu shown.
        adapter.onPhoneLocalLongClickListener = { card -> card.localPhoneHold?.let { pendingPhoneRecordings?.showLocalHoldMenu(it.sessionId) } == true }
        // Each chosen card is retried through QuotaSelectionRetry. recoverBoxObjectKey supplies
        // the uploaded audio of recorder files.
        transcriptionRecovery = TranscriptionRecoveryController(requireActivity() as AppCompatActivity, viewLifecycleOwner, { AiConsentGate.isAccepted() },
            { AiConsentGate.ensureAccepted(requireActivity(), onAccepted = {}) }) { card, account ->
            QuotaSelectionRetry(context, cardRepository, account, ::recoverBoxObjectKey, TranscriptionRecoveryRetry(this, account)::invoke).retry(card.card_id)
        }
        // multiSelectController was assigned just above, so the non-null assertion holds here.
        cardActions = HomeCardActionsController(requireActivity() as AppCompatActivity, viewLifecycleOwner, ViewModelProvider(this)[CardViewModel::class.java],
            chooseTranscriptions = { transcriptionRecovery?.show() }, multiSelect = multiSelectController!!, messages = { messages }, refreshList = { adapter.notifyDataSetChanged(); renderMessages() })
            .also { it.onMenuPresented = { cardId -> recordActionsGuide?.onMenuPresented(cardId) } }
        adapter.onCardLongClickListener = { card -> showCardMenu(card) }
        adapter.onPhoneAiRetryClick = { card -> retryPhoneAi(card) }
        // The snapshot passes the signed-in user, a copy of the rows, and whether the guide is
        // blocked by multi-select or the MR20 preview.
        recordActionsGuide = HomeRecordActionsGuideController(mBinding.homeRecordActionsGuide, mBinding.homeRecyclerView, viewLifecycleOwner.lifecycleScope, HomeRecordActionsGuideStore.get(), {
            HomeRecordActionsGuideController.Snapshot(HybridAuthManager.getInstance(context).currentUserId.orEmpty(), messages.toList(), multiSelectController?.isActive == true || mr20PreviewVisible)
        }, {})
        mBinding.homeRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only a drag by the user counts; scrolls started in code do not.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) recordActionsGuide?.onUserScrollStarted()
            }
        })
        observeMr20RecordingNotices(mBinding.bondRecordingNotice, viewLifecycleOwner, bleDeviceManager)
        adapter.onSelectionChanged = { multiSelectController?.onSelectionChanged() }
        // Tried in order: a phone hold plays locally; a local-only file without a deleted cloud
        // card opens the local action. Otherwise the pre-transcription player is tried, then the
        // audio player for the file, then the detail page for the card.
        adapter.onItemClickListener = { _, card ->
            val file = card.cardFileInfoEntity
            if (card.localPhoneHold != null) pendingPhoneRecordings?.playLocalHold(card.localPhoneHold.sessionId)
            else if (file != null && file.isLocalOnly && !file.hasDeletedCloudCard) LocalRecordingCloudAction.openFromHome(context, viewLifecycleOwner, file, card.cardVo) { isViewAlive() }
            else (PreTranscriptionPlayerRoute.intent(context, card.cardVo?.card_id, card.cardVo, file) ?: file?.let { AudioPlayV3Activity.newInstance(context, it) }
                ?: RecordingDetailV3Activity.newInstance(context, cardId = card.cardVo?.card_id, sourceCard = card.cardVo))?.let(::startActivity)
        }
        // remove returns false when the bucket was expanded, and then it is added; each tap flips
        // the bucket.
        adapter.onGroupToggle = { if (!collapsedGroups.remove(it)) collapsedGroups.add(it); renderMessages() }
        adapter.onCloudSwipeDelete = { card, title -> multiSelectController?.trashSingleCardFromSwipe(card, title) }
        val localActions = LocalRecordingActions(context, viewLifecycleOwner.lifecycleScope)
        adapter.onLocalSwipeDelete = { card -> card.cardFileInfoEntity?.let { localActions.confirmDelete(it) { renderMessages() } } }
        adapter.onLocalCardLongClickListener = { card, open, upload ->
            card.cardFileInfoEntity?.let { file -> localActions.showMenu(file, open, upload, onDelete = { localActions.confirmDelete(file) { renderMessages() } }) }
        }
        // A file with no card id opens the cleanup player. A card with an id, or a card with no
        // file, goes to the single-card deletion instead.
        adapter.onQuickCleanupClick = { card ->
            card.cardFileInfoEntity?.takeIf { card.cardVo?.card_id.isNullOrBlank() }?.let { startActivity(AudioPlayV3Activity.newInstanceForCleanup(context, it)) }
                ?: multiSelectController?.confirmSingleCardDeletion(card)
        }
        adapter.onEmptyRecordingOptions = { (activity as? HomeActivity)?.openRecordingOptions() }
        adapter.onQuotaUpsellClick = { startActivity(Intent(context, SubscriptionActivity::class.java)) }
        adapter.onAiConsentRequiredClick = { AiConsentGate.ensureAccepted(requireActivity(), onAccepted = {}) }
        adapter.onLongRecordingReviewClick = { card -> PreTranscriptionPlayerRoute.intent(context, card.cardVo?.card_id, card.cardVo, card.cardFileInfoEntity)?.let(::startActivity) }
        deviceStatusView = DeviceStatusView(context).also { mBinding.bleDeviceStatusContainer.addView(it) }
        deviceStatusView.onProjection = { mBinding.homeTaskSummaryBar.render(it.summaryBar, it.localOnlySaved, it.pausedContext) }
        mBinding.homeTaskSummaryBar.onClick = { startActivity(Intent(context, ImportTaskActivity::class.java)) }
        mBinding.homeTaskSummaryBar.onDeletionClick = {
            // The deletion tasks' page: the recorder's file page when they are the active recorder's, else device management.
            val target = DeviceDeletionPresentation.primary(recordingManager.fileSyncCoordinator.deletionCoordinator.repository.tasks.value)?.target
            val active = bleDeviceManager.activeDeviceRef.value
            val own = target != null && active?.type == target.deviceType && active.normalizedMac.equals(target.deviceMac, ignoreCase = true)
            startActivity(Intent(context, if (own) DeviceFileManagerActivity::class.java else DeviceManagementActivity::class.java))
        }
        deviceStatusView.onRecordingStopClick = { recordingManager.stopRecording() }
        deviceStatusView.onRecordingPauseClick = { recordingManager.pauseRecording() }
        deviceStatusView.onRecordingResumeClick = { recordingManager.resumeRecording() }
        deviceStatusView.onDeviceReconnectClick = { bleDeviceManager.requestReconnectPairedDevice(userInitiated = true) }
        deviceStatusView.onPairButtonClick = { startActivity(Intent(context, DeviceScanActivity::class.java)) }
        deviceStatusView.onDeviceInfoClick = {
            startActivity(Intent(context, if (bleDeviceManager.activeDeviceRef.value != null) DeviceSettingsActivity::class.java else DeviceManagementActivity::class.java))
        }
        deviceStatusView.onPillClick = { state ->
            when (state) {
                HomeSyncProjection.PillState.BluetoothOff -> PermissionManager(requireActivity()).requestBluetoothEnable()
                HomeSyncProjection.PillState.Disconnected -> bleDeviceManager.requestReconnectPairedDevice(userInitiated = true)
                is HomeSyncProjection.PillState.PendingImport, HomeSyncProjection.PillState.StorageLow ->
                    startActivity(Intent(context, DeviceFileManagerActivity::class.java))
                else -> Unit
            }
        }
        deviceStatusView.initialize(bleDeviceManager, RecordingManager.getInstance(context), viewLifecycleOwner)
        // The firmware prompt may show only while this fragment is resumed and not hidden, and
        // while its activity window has focus.
        HomeFirmwarePromptRuntime.create(context, bleDeviceManager, eligible = { isResumed && !isHidden }, focused = { activity?.hasWindowFocus() == true })
            .attach(viewLifecycleOwner)

        viewLifecycleOwner.lifecycleScope.launch {
            // Every collector below is cancelled when the view drops below STARTED and launched
            // again when it is started.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { CardTableRefreshObserver(this@HomeFragment)(this) }
                launch { SampleCardsRenderObserver(this@HomeFragment)(this) }
                launch { observeActiveDeviceRefForPreview() }
                launch { homeViewModel.pagingState.collect { renderMessages() } }
                launch { ImportTaskRepository.getInstance(context).task.collect { deviceStatusView.setImportTask(it) } }
                launch { ImportTaskRepository.getInstance(context).activeIdentity.collect(ImportTaskIdentityCollector(this@HomeFragment)) }
                launch { bleDeviceManager.activeDeviceRef.collect(DeviceRefCollector(this@HomeFragment)) }
                launch { BleDeviceStateObserver(this@HomeFragment)(this) }
                launch { collectDeletionSummary() }
                launch { observeAccountDeviceBindingStatus() }
                launch { homeViewModel.filterState.collect { refreshSortBar() } }
            }
        }
        // Unregistered in onDestroyView, so events reach only a live view.
        EventBusUtils.register(this)
        // Shows the cache at once, then asks the server for the first page.
        renderMessages()
        refreshData()
    }

    /** The app's card events for the list, the paired recorder's connection and the MR20 day's corrected times. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppEvent(event: AppEvent) {
        // Delivered on the main thread, so views are touched directly.
        when (event) {
            is AppEvent.RefreshCardEvent -> refreshData()
            is AppEvent.CardUpdatedEvent -> viewLifecycleOwner.lifecycleScope.launch {
                fetchRemoteCard(event.cardId)?.let { cardRepository.upsertCardsPreservingTranscript(listOf(CardMapper.INSTANCE.toEntity(it))) }
            }
            // The recording's ledger row is gone: the list is built again without its card.
            is AppEvent.DeleteLocalAudioCardEvent ->
                if (messages.any { it is HomeCardTask.Card && it.cardFileInfoEntity?.fileName == event.fileName }) renderMessages()
            is AppEvent.BleConnectionSuccessEvent -> deviceStatusView.refreshDeviceStatus()
            is AppEvent.Mr20RecordingTimeCorrectedEvent ->
                if (AccountEpochGates.get(requireContext()).isTokenValid(event.account) && ApiClient.BASE_URL == event.environment) mr20DayPreview?.onRecordingDataChanged()
            else -> {}
        }
    }

    /** Home's "add a recorder" card, shown only while the account has no bound recorder. */
    internal fun renderAddDeviceCard() {
        if (!isViewAlive()) return
        // The card's visibility follows only the account's device binding status.
        mBinding.homeAddDeviceCard.isVisible = HomeAddDeviceCardRule.shouldShow(bleDeviceManager.accountDeviceBindingStatus.value)
    }

    /** The task summary bar's deletion line, from the device deletion tasks (combined with the connection, which its label reads). */
    private suspend fun collectDeletionSummary() {
        // The presentation is refreshed before collecting, so the first emission uses current
        // tasks.
        val deletion = recordingManager.fileSyncCoordinator.deletionCoordinator
        deletion.refreshPresentation()
        // The connection state is combined only so that each change emits again; its value is
        // dropped.
        combine(deletion.repository.tasks, bleDeviceManager.connectionState, deletion.persistenceFailed) { tasks, _, blocked -> tasks to blocked }
            .collect(DeletionSummaryCollector(this, deletion))
    }

    /** Shows the header capsule the number of device files awaiting review, for the scope it was asked in. */
    internal suspend fun refreshDeviceFileReviewCount() {
        if (!isViewAlive()) return
        // The scope is read before the count is awaited, so the count is tagged with the scope it
        // was asked for.
        val scope = deviceStatusView.currentPresentationScope()
        deviceStatusView.setDeviceFileReviewCount(countDeviceFileReviews(), scope)
    }

    /** Shows the day preview while the active device is an MR20, else the list. */
    internal fun renderMr20DayPreview() {
        if (!isViewAlive()) return
        val visible = bleDeviceManager.activeDeviceRef.value?.type == DeviceType.MR20
        mBinding.mr20DayPreview.root.isVisible = visible
        mBinding.refreshLayout.isVisible = !visible
        mBinding.homeRecyclerView.isVisible = !visible
        // The controller is created once while an MR20 stays active. It is released and dropped
        // when the list comes back, and a later MR20 gets a fresh one.
        if (visible && mr20DayPreview == null) {
            mr20DayPreview = createMr20DayPreview()
        } else if (!visible) {
            mr20DayPreview?.release()
            mr20DayPreview = null
        }
    }

    private fun createMr20DayPreview(): Mr20DayPreviewController {
        val preview = mBinding.mr20DayPreview
        // The preview takes its filter from the view model and writes back through applyFilter.
        // Phone holds, swipe deletion and retries go to the same controllers as the list.
        val controller = Mr20DayPreviewController(
            binding = preview,
            savedState = mr20SavedState,
            filterEntry = preview.filterEntry,
            live = true,
            onCardLongClick = { showCardMenu(it) },
            onSelectionChanged = {},
            onSelectLocalRecording = null,
            pendingDeleteIds = { multiSelectController?.hiddenDeleteIds.orEmpty() },
            onListChanging = {},
            sourceProvider = { homeViewModel.filterState.value.query.source },
            onSourceChanged = {},
            onFilterChanged = { homeViewModel.applyFilter(it) },
            onLocalDayScopeChanged = { pendingPhoneRecordings?.setDayScope(it) },
            onRetryRecording = { retryFromPreview(it) },
            onLocalHeldRecording = null,
            localPhoneHolds = { represented, query, day -> pendingPhoneRecordings?.localHoldCards(represented, query, day).orEmpty() },
            onPlayPhoneHold = { pendingPhoneRecordings?.playLocalHold(it) },
            onDeletePhoneHold = { pendingPhoneRecordings?.deleteLocalHold(it) },
            onSelectPhoneHold = { pendingPhoneRecordings?.showLocalHoldMenu(it) == true },
            onRepresentedLocalHoldsChanged = { pendingPhoneRecordings?.setRepresentedLocalHolds(it) },
            onSwipeDeleteCloud = { card, title -> multiSelectController?.trashSingleCardFromSwipe(card, title) },
        )
        preview.filterEntry.setOnClickListener { controller.showFilter() }
        return controller
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the preview has state of its own to save; without a preview nothing is added.
        mr20DayPreview?.saveState(outState)
    }

    /** A cloud card's long press (the list's or the day preview's): its menu, which the guide waits to see open. */
    private fun showCardMenu(card: HomeCardTask.Card) {
        // The guide is told before the menu opens.
        card.cardVo?.card_id?.let { recordActionsGuide?.onCardMenuRequested(it) }
        cardActions?.showMenu(card)
    }

    /** The toolbar: the filter entry by [HomeFilterEntryRule], its dot while a filter applies, and the filtered source. */
    internal fun refreshSortBar() {
        if (!isViewAlive()) return
        val query = homeViewModel.filterState.value.query
        // The entry follows HomeFilterEntryRule for the current multi-select state. The source
        // label shows only with the entry and for a source other than ALL.
        val shown = HomeFilterEntryRule.shouldShow(multiSelectController?.isActive == true)
        mBinding.homeFilterEntry.isVisible = shown
        mBinding.homeFilterDot.isVisible = query.isActive()
        mBinding.homeSourceFilterLabel.setText(HomeRecordingSources.labelRes(query.source))
        mBinding.homeSourceFilterLabel.isVisible = shown && query.source != CardFilterQuery.Source.ALL
    }

    /** A failed card's retry button, once [HomeCardRetryRouter] sent it to the phone AI retry. */
    internal fun retryPhoneAi(card: HomeCardTask.Card) {
        // A card without a non-blank id cannot be retried and is ignored.
        val cardId = card.cardVo?.card_id?.takeIf { it.isNotBlank() } ?: return
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // The check returns true, stopping the retry at that stage, while AI consent is not
            // accepted, and logs the stage.
            PhoneAiRetry(this@HomeFragment, appContext, cardId, card, silent = false, onOutcome = null) { stage ->
                (!AiConsentGate.isAccepted()).also { blocked -> if (blocked) Log.w(TAG, "retryPhoneAi stopped for AI consent ($stage)") }
            }.run()
        }
    }

    /** The day preview's retry icon, routed as the list's retry button routes it. */
    private fun retryFromPreview(card: HomeCardTask.Card) {
        // Routes other than phone AI and consent are left to the list's own retry handling.
        when (HomeCardRetryRouter.route(card, AiConsentGate.isAccepted())) {
            HomeCardRetryRoute.PHONE_AI -> retryPhoneAi(card)
            HomeCardRetryRoute.CONSENT_REQUIRED -> AiConsentGate.ensureAccepted(requireActivity(), onAccepted = {})
            else -> Unit
        }
    }

    /** A retry's outcome: started, refused for quota, or failed otherwise. */
    internal fun retryOutcomeOf(success: Boolean, quotaExhausted: Boolean): QuotaRecoveryPolicy.ReleaseOutcome = when {
        // Success wins over the quota flag; the quota flag wins over any other failure.
        success -> QuotaRecoveryPolicy.ReleaseOutcome.SUCCEEDED
        quotaExhausted -> QuotaRecoveryPolicy.ReleaseOutcome.QUOTA_STILL_BLOCKED
        else -> QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE
    }

    /** A retry's bind went through (or the server had finished it): the card is read again into the cache, which the list shows. */
    internal suspend fun onBindRetrySucceeded(card: HomeCardTask.Card, cardId: String, silent: Boolean, alreadyCompleted: Boolean, expectedOwner: AccountEpochToken? = null) {
        // A retry bound to an account that is no longer current leaves the cache alone.
        if (expectedOwner != null && !AccountEpochGates.get(requireContext()).isTokenValid(expectedOwner)) return
        // Only the card from a fetch that returned one is written; the cache observer shows it.
        fetchCardWithTimeout(cardId, cardRepository).second?.let { cardRepository.upsertCardsPreservingTranscript(listOf(CardMapper.INSTANCE.toEntity(it))) }
        // The toast is skipped for silent retries and once the fragment is detached.
        if (!silent && isAdded) Toast.makeText(requireContext(), R.string.phone_ai_retry_success, Toast.LENGTH_SHORT).show()
    }

    /** The retry from the transcript the phone still holds: it is submitted to the card again. */
    internal suspend fun doPatchRetry(cardId: String, segments: List<Map<String, Any?>>, recordingSource: Int?) {
        val submitted = try {
            cardRepository.resubmitTranscriptRemote(cardId, MessageCardRequest(type = "transcript", title = null, payload = mapOf("transcript_segments" to segments), recordingSource = recordingSource)).success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "retryPhoneAi transcript submit failed: ${e.javaClass.simpleName}")
            false
        }
        // The card is read again only after a submit; either way the user sees a toast while
        // attached.
        if (submitted) fetchCardWithTimeout(cardId, cardRepository).second?.let { cardRepository.upsertCardsPreservingTranscript(listOf(CardMapper.INSTANCE.toEntity(it))) }
        if (isAdded) Toast.makeText(requireContext(), if (submitted) R.string.phone_ai_retry_success else R.string.phone_ai_retry_failed, Toast.LENGTH_SHORT).show()
    }

    /** The object key and size of a recorder file's uploaded audio, from the device ledger (by its key, else by the card). */
    internal suspend fun recoverBoxObjectKey(cardId: String, deviceFileKey: String?): Pair<String, Long>? {
        // Reads the ledger database, not the card cache.
        val dao = HeraLedgerDatabase.getInstance(HeraApp.instance).cardFileInfoEntityDao()
        // The device file key is used first when it is non-blank; otherwise the first of the
        // card's evidence rows with an object key.
        val row = deviceFileKey?.takeIf { it.isNotBlank() }?.let { dao.queryByDeviceFileKey(it) }
            ?: dao.querySourceEvidenceForCard(cardId).firstOrNull { !it.objectKey.isNullOrBlank() }
        val objectKey = row?.objectKey?.takeIf { it.isNotBlank() } ?: return null
        // File.length returns 0 for a missing file. A row with a key but no file on disk, or an
        // empty file, therefore gives null.
        val size = row.audioFilePath?.let { File(it).length() } ?: 0L
        return if (size > 0L) objectKey to size else null
    }

    override fun onDestroyView() {
        // Unregistered before the controllers are released, so no event reaches them half torn
        // down.
        EventBusUtils.unregister(this)
        transcriptionRecovery?.close()
        transcriptionRecovery = null
        recordActionsGuide?.release()
        recordActionsGuide = null
        mr20DayPreview?.release()
        mr20DayPreview = null
        super.onDestroyView()
    }

    /** A card table or the sample cards changed: rebuild the list from the cache. */
    internal fun scheduleReactiveRefresh() {
        // The preview, when present, reloads from the same change.
        renderMessages()
        mr20DayPreview?.onRecordingDataChanged()
    }

    /** Rebuilds the rows from the cached cards plus the visible sample cards. */
    internal fun renderMessages() {
        // Without a view nothing renders; the next render after the view exists builds the full
        // list.
        if (!isViewAlive()) return
        renderJob?.cancel()
        renderJob = viewLifecycleOwner.lifecycleScope.launch {
            val filter = homeViewModel.filterState.value
            // A filtered list shows only the filtered read's cards; the cache, samples, ledger
            // rows and pagination footer are left out.
            val filtered = filter.query.isActive()
            val cached = cardRepository.queryAllCards().map { CardMapper.INSTANCE.toVo(it) }
            val hidden = multiSelectController?.hiddenDeleteIds.orEmpty()
            // Example: cache ids a and b, with samples b and s, gives a, b, s; the sample b is
            // dropped in favour of the cached b. Ids pending deletion are removed from either
            // source.
            val cards = (if (filtered) filter.cards
            else cached + homeViewModel.sampleCards.filter { sample -> cached.none { it.card_id == sample.card_id } })
                .filterNot { it.card_id in hidden }
            // An imported recording shows as its ledger row until its upload has a card.
            val owner = AccountEpochGates.get(requireContext()).snapshot().ownerFingerprint
            // Ledger rows are kept only when HomePendingUploads includes them and they belong to
            // the current account's fingerprint.
            val local = if (filtered) emptyList() else loadLocalCards().filter { HomePendingUploads.includes(it) && it.ownerFingerprint == owner }
            // The ids already in the list are passed along with the filter query.
            val holds = pendingPhoneRecordings?.localHoldCards(cards.mapTo(HashSet()) { it.card_id }, filter.query).orEmpty()
            val paging = homeViewModel.pagingState.value
            // Checked in order: unfiltered is always NO_RECORDINGS. A filtered list shows LOADING
            // first, then OFFLINE_FILTER, then LOAD_FAILED, else NO_FILTER_RESULTS. For example,
            // filtered, offline and errored gives OFFLINE_FILTER.
            val rows: List<HomeCardTask> = if (cards.isEmpty() && local.isEmpty() && holds.isEmpty()) {
                listOf(HomeCardTask.EmptyState(when {
                    !filtered -> HomeCardTask.EmptyState.Reason.NO_RECORDINGS
                    filter.isLoading -> HomeCardTask.EmptyState.Reason.LOADING
                    filter.offline -> HomeCardTask.EmptyState.Reason.OFFLINE_FILTER
                    filter.error -> HomeCardTask.EmptyState.Reason.LOAD_FAILED
                    else -> HomeCardTask.EmptyState.Reason.NO_FILTER_RESULTS
                }))
            } else {
                // Cloud cards, then ledger rows, then holds are grouped by date together, with the
                // folded buckets and the counts per date group.
                HomeListProjection.group(
                    cards.map { card ->
                        HomeCardTask.Card(
                            title = card.title,
                            desc = card.payload.info.digest.orEmpty(),
                            type = HomeCardTask.Card.TYPE_SUMMARIZED,
                            cardVo = card,
                            cardFileInfoEntity = null,
                        )
                    } + local.map { HomeCardTask.Card(title = it.title, desc = null, type = HomeCardTask.Card.TYPE_AUDIO, cardVo = null, cardFileInfoEntity = it) } + holds,
                    homeViewModel.filterState.value.query,
                    homeViewModel.dateGroupCounts.value,
                    collapsedGroups,
                    Instant.now(),
                    ZoneId.systemDefault(),
                ) + listOfNotNull(
                    HomeCardTask.Pagination(paging.isLoading, paging.loadMoreError, showMore = true)
                        .takeIf { !filtered && (paging.serverHasMore || paging.loadMoreError) },
                )
            }
            messages.clear()
            messages.addAll(rows)
            // The adapter gets the same rows that messages holds.
            adapter.replaceAll(rows)
            // Every render re-evaluates which cards drive polling.
            pollProcessingCards()
            // Posted so the guide looks at the rows after the list has laid them out.
            mBinding.homeRecyclerView.post { recordActionsGuide?.evaluate() }
        }
    }

    /**
     * Read from messages each time, so the loop always sees the latest render.
     */
    private fun processingCards(nowMs: Long): List<HomeCardTask.Card> =
        messages.filterIsInstance<HomeCardTask.Card>().filter { HomeProcessingPoll.drivesPolling(it, nowMs) }

    /**
     * While the list holds cards the server still processes, reads them again on
     * [HomeProcessingPoll]'s cadence (after ten minutes only the first page); the cache observer
     * renders what comes back. A card that starts processing restarts the cadence.
     */
    private fun pollProcessingCards() {
        val now = System.currentTimeMillis()
        // The budget returns null when no card drives polling, and then any loop stops.
        val position = HomeProcessingPoll.budget.observe(processingCards(now).map(HomeProcessingPoll::budgetKey).toSet(), now)
        if (position == null) {
            pollJob?.cancel()
            return
        }
        // A running loop is left alone unless the budget reports a reset, for example when another
        // card starts processing.
        if (pollJob?.isActive == true && !position.reset) return
        pollJob?.cancel()
        pollJob = viewLifecycleOwner.lifecycleScope.launch {
            var elapsed = position.elapsedMs
            while (true) {
                // A null interval means the cadence has ended, and the loop stops.
                delay(HomeProcessingPoll.intervalMs(elapsed) ?: break)
                val at = System.currentTimeMillis()
                val driving = processingCards(at)
                // Each pass re-reads the driving cards and the elapsed time from the budget; the
                // loop stops when nothing is left to poll.
                elapsed = HomeProcessingPoll.budget.observe(driving.map(HomeProcessingPoll::budgetKey).toSet(), at)?.elapsedMs ?: break
                // Past the first-page-only point it refreshes the first page instead of fetching
                // each card.
                if (HomeProcessingPoll.firstPageOnly(elapsed)) {
                    refreshData()
                    continue
                }
                // Cards whose fetch returned nothing are dropped; the rest are written in one
                // upsert.
                val fresh = driving.mapNotNull { it.cardVo?.card_id }.mapNotNull { fetchCardWithTimeout(it, cardRepository).second }
                cardRepository.upsertCardsPreservingTranscript(fresh.map { CardMapper.INSTANCE.toEntity(it) })
            }
        }
    }

    /** Fetches the first page from the server into the cache; the cache observer renders it. */
    internal fun refreshData() {
        // Without a view no request is sent and the refresh indicator is left as it is.
        if (!isViewAlive()) return
        refreshJob?.cancel()
        refreshJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Always the unfiltered first page of PAGE_SIZE cards with DEFAULT params,
                // whatever filter is applied.
                val response = cardRepository.fetchCardsRemote(
                    "transcript",
                    PAGE_SIZE,
                    null,
                    CardFilterQuery.DEFAULT.toCardsParams(Instant.now(), ZoneId.systemDefault()),
                )
                if (response.success) {
                    // Sample cards go to the view model; only real cards enter the cache.
                    val split = SampleCards.split(response.data)
                    homeViewModel.onServerListPage(response.has_more, split.samples)
                    // The cache is replaced by the first page: the next page starts after it.
                    homeViewModel.resetPagingToTop(response.has_more, response.next_cursor)
                    // acceptConfirmedEmpty is true only when the server reports no further page.
                    cardRepository.replaceAllPreservingTranscript(
                        split.real.map { CardMapper.INSTANCE.toEntity(it) },
                        acceptConfirmedEmpty = !response.has_more,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown on cancellation, so the finally still runs but the render below is
                // skipped.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "refresh failed: ${e.javaClass.simpleName}")
                // A failed refresh only shows a toast; the cache keeps its cards.
                if (isViewAlive()) {
                    android.widget.Toast.makeText(requireContext(), R.string.home_load_failed_title, android.widget.Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Stops the pull indicator after success, failure and cancellation alike.
                if (isViewAlive()) mBinding.refreshLayout.isRefreshing = false
            }
            // Renders after a success or a failure, even before any observer reacts.
            renderMessages()
        }
    }

    override fun onStart() {
        super.onStart()
        // Opens a new visit. Next-page reads started in an earlier visit then stop passing
        // isSameVisit.
        displayReads.enter()
        val appContext = requireContext().applicationContext
        // Uses the fragment's scope and the application context, so recovery does not depend on
        // the view.
        lifecycleScope.launch { recoverPendingPhoneCards(appContext) }
    }

    override fun onResume() {
        super.onResume()
        // The guide's visit covers only the time when the fragment is both resumed and shown.
        if (!isHidden) recordActionsGuide?.onVisitStarted()
    }

    override fun onPause() {
        recordActionsGuide?.onVisitEnded()
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding ends the visit; showing starts it again only while resumed.
        if (hidden) recordActionsGuide?.onVisitEnded() else if (isResumed) recordActionsGuide?.onVisitStarted()
    }

    override fun onStop() {
        cardActions?.onStop()
        // Closes the visit that onStart opened.
        displayReads.leave()
        super.onStop()
    }

    /** The list footer's "show more" (or its retry): the next page from the server into the cache. */
    internal fun loadNextPage() {
        if (!isViewAlive()) return
        // Without a cursor there is no next page.
        val cursor = homeViewModel.pagingState.value.serverNextCursor ?: return
        // Returns when a page load is already running.
        if (!homeViewModel.tryBeginPageLoad()) return
        homeViewModel.clearLoadMoreError()
        // The ticket may be null, and then the currency check below is always false.
        val ticket = displayReads.ticket()
        val gate = AccountEpochGates.get(requireContext())
        val account = gate.snapshot()
        val appCtx = requireContext().applicationContext
        pageJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The page counts only while it is in the same visit and the account snapshot is
                // unchanged.
                fetchNextServerPageIntoCache(
                    ticket,
                    { ticket != null && displayReads.isSameVisit(ticket) && gate.snapshot() == account },
                    this@HomeFragment,
                    appCtx,
                    cursor,
                )
            } finally {
                // Ends the page load even when the job fails or is cancelled, so the footer can
                // load again.
                homeViewModel.endPageLoad()
            }
        }
    }

    /** The filter entry: the filter sheet; an applied query reads its first page from the server. */
    internal fun showFilterSheet() {
        CardFilterSheet.show(requireContext(), homeViewModel.filterState.value.query, showSortGroups = true) { updated ->
            homeViewModel.applyFilter(updated)
            // An applied filter replaces the list with its first page instead of appending.
            loadFilteredPage(append = false)
        }
    }

    internal fun loadFilteredPage(append: Boolean) {
        if (!isViewAlive()) return
        val state = homeViewModel.filterState.value
        // Incremented before the checks, so even a call that only re-renders makes older filtered
        // reads stale.
        filterGeneration += 1
        filterJob?.cancel()
        val ticket = displayReads.ticket()
        // An inactive query or a missing ticket only re-renders the unfiltered list.
        if (!state.query.isActive() || ticket == null) {
            renderMessages()
            return
        }
        val context = requireContext()
        val gate = AccountEpochGates.get(context)
        // The load gets the diagnostics, the account snapshot, the ticket and the generation from
        // this call, for isCurrentRequest to compare.
        val load = HomeFragmentLoadFilteredPage(
            state, this, append, DisplayReadDiagnostics.capture(context), context,
            gate.snapshot(), ticket, filterGeneration, gate,
        )
        filterJob = viewLifecycleOwner.lifecycleScope.launch { load(this) }
    }

    /** A filtered read is applied only in the visit, generation and account it was started in. */
    internal fun isCurrentRequest(
        ticket: VisibleReadSession.Ticket,
        generation: Long,
        epoch: AccountEpochGate.Snapshot,
        gate: AccountEpochGate,
    ): Boolean = isViewAlive() && displayReads.isSameVisit(ticket) && generation == filterGeneration && gate.snapshot() == epoch

    internal suspend fun loadLocalRecordings(): List<CardFileInfoEntity> = loadLocalCards()

    internal suspend fun loadLocalPage(): List<CardFileInfoEntity> = loadFilteredPageCards()

    internal fun renderFilteredMessages() = renderMessages()

    /** A Pro device may have finished meetings in the cloud: fetch the first page again. */
    fun refreshProCloudMeetings() = refreshData()

    /**
     * Hands a phone recording request on for the signed-in account (the recording page asks for
     * the microphone and starts it); the request fails when nobody is signed in.
     */
    fun startLocalPhoneRecording(request: HomePhoneRecordingRequest) {
        // Without a context the request fails with an empty message.
        val context = context ?: return request.fail("")
        val userId = HybridAuthManager.getInstance(context).currentUserId
        val gate = AccountEpochGates.get(context)
        // A token exists only when the account snapshot has an owner fingerprint.
        val token = gate.snapshot().ownerFingerprint?.let { gate.capture(it) }
        // A missing user or token fails the request with the quota-check message, and nothing is
        // dispatched.
        if (userId.isNullOrBlank() || token == null) {
            request.fail(getString(R.string.recording_quota_check_unavailable))
            return
        }
        request.dispatched()
    }

    companion object {
        private const val TAG = "HomeFragment"
        /**
         * Cards asked for by each first-page refresh.
         */
        private const val PAGE_SIZE = 20

        fun newInstance(): HomeFragment = HomeFragment()
    }
}
