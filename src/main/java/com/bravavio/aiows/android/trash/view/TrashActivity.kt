/*
 * Shows the trash screen's two lists, recordings and chats, and lets the user restore or purge one
 * row or a multi-selection. Each tab keeps its own TabState with a row cache and cursor paging.
 * Each load and write captures an account epoch token and a generation counter before launching a
 * coroutine, and accepts() lets later results be checked against both, so stale responses can be
 * dropped. render() is the single place that pushes state into the adapter, tabs, toolbar and bulk
 * bar. It ends by running a cloud-batch refresh that was deferred while selection, bulk work or
 * loading was active.
 */
package com.bravavio.aiows.android.trash.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPresentation
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.ChatSessionBean
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.common.network.bean.CloudSelectionSnapshot
import com.bravavio.aiows.android.common.network.bean.TrashedCardBean
import com.bravavio.aiows.android.common.network.paging.CursorPager
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityTrashBinding
import com.bravavio.aiows.android.home.multiselect.CloudBatchStatusController
import com.bravavio.aiows.android.home.multiselect.CloudSelectionRepository
import com.bravavio.aiows.android.home.multiselect.HomeDeleteContext
import com.bravavio.aiows.android.home.multiselect.HomeDeleteRecoveryDisplay
import com.bravavio.aiows.android.home.multiselect.HomeDeleteRecoveryEngine
import com.bravavio.aiows.android.home.multiselect.HomeDeleteRecoveryPresenter
import com.bravavio.aiows.android.home.multiselect.HomeDeleteRecoverySection
import com.bravavio.aiows.android.trash.TrashRepository
import com.bravavio.aiows.android.trash.adapter.TrashAdapter
import com.bravavio.aiows.android.trash.adapter.TrashUiItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 我的回收站。
 *
 * 两个 Tab：录音 / 对话。行内可恢复或彻底删除（彻底删除先弹危险确认）；右上角「编辑」进多选，
 * 选中后底部出「恢复 (n) / 彻底删除 (n)」批量按钮。
 */
open class TrashActivity : BaseActivity() {

    /**
     * Open factory so a subclass can supply another repository. It runs only on first access to
     * repo.
     */
    protected open fun createRepository(): TrashRepository = TrashRepository.getInstance(this)

    protected open fun createAccountEpochGate(): AccountEpochGate = AccountEpochGates.get(this)

    /**
     * Both are lazy, so the overridable factories run on first use instead of during field
     * initialization.
     */
    internal val repo: TrashRepository by lazy { createRepository() }
    internal val epochGate: AccountEpochGate by lazy { createAccountEpochGate() }

    /**
     * Assigned in onCreate. onResume checks isInitialized before touching views through
     * refreshLocalRecovery.
     */
    private lateinit var binding: ActivityTrashBinding

    /** 每个 Tab 独立缓存已加载数据与分页状态。 */
    internal class TabState(val queryKey: String) {
        /**
         * Rows loaded so far for this tab. removeConfirmed trims it locally, so it can differ from
         * what the server holds.
         */
        val items = mutableListOf<TrashUiItem>()
        /**
         * Cursor state. loadMore asks it for a token under queryKey and stops paging when none is
         * returned.
         */
        val pager = CursorPager()
        /**
         * Server-side count shown in the tab label. It can exceed items.size while pages are still
         * unloaded.
         */
        var total = 0
        /**
         * Set once a result or an epoch failure arrives. The empty hint waits for it so empty text
         * does not flash before the first response.
         */
        var loaded = false
        /**
         * Whole-tab load failure. It blocks loadMore, and the retry button then calls refresh
         * instead of loadMore.
         */
        var failed = false
        var refreshing = false
        var loadingMore = false
        /**
         * Set after a page fails. It stops scroll-triggered loadMore until the retry button passes
         * retry = true.
         */
        var paginationFailed = false
        /**
         * Bumped by refresh and reset. A request that carried an older value no longer passes
         * accepts().
         */
        var generation = 0L

        /**
         * Bumps generation first so in-flight requests for the old data are rejected. It then
         * clears the rows, hands null to the pager and clears every flag.
         */
        fun reset() {
            generation += 1
            items.clear()
            pager.accept(null)
            total = 0
            loaded = false
            failed = false
            refreshing = false
            loadingMore = false
            paginationFailed = false
        }
    }
    /**
     * The two query keys differ, so each tab's pager keeps its own cursor.
     */
    private val audioState = TabState("trash|audio")
    private val chatState = TabState("trash|chat")

    internal var isChatTab = false // false=录音，true=对话

    /**
     * Token of the account whose rows are on screen. activateEpoch replaces it and wipes all
     * per-account state when it changes.
     */
    internal var displayEpoch: AccountEpochToken? = null

    /** 多选模式 + 已选 id 集合。 */
    internal var selectionMode = false
    /**
     * Holds ids of the current tab only. switchTab, exitSelection and activateEpoch clear it.
     */
    internal val selectedIds = mutableSetOf<String>()
    /**
     * When present, it defines the selectable set. toggleSelect ignores rows outside it,
     * isAllSelected compares against it, and removeConfirmed prunes the selection to it.
     */
    internal var cloudSnapshot: CloudSelectionSnapshot? = null
    /**
     * True while a select-all fetch is in flight. Row toggles, the edit action and both bulk
     * buttons are disabled meanwhile.
     */
    internal var selectingAll = false
    /**
     * Bumped by selectCloudAll, exitSelection and activateEpoch. A select-all result carrying an
     * older number can be recognised as abandoned.
     */
    internal var selectAllGeneration = 0
    /**
     * Set when a finished cloud batch is seen for the first time. flushCloudChanges turns it into
     * one refresh once nothing blocks it.
     */
    private var cloudRefreshPending = false

    /** 写操作代际。 */
    internal var mutationGeneration = 0L
    /**
     * True while any single or bulk write is outstanding. It rejects new writes and disables tabs,
     * edit, retry and paging. activateEpoch clears it for a new account.
     */
    internal var bulkRunning = false

    /** 批量操作进度弹窗。 */
    internal var bulkProgressDialog: FigDialog? = null
    internal val cloud by lazy { CloudSelectionRepository(this) }
    /**
     * Null until onCreate builds it, so render and onResume reach it through safe calls.
     */
    private var cloudStatus: CloudBatchStatusController? = null
    private var localRecoverySection: HomeDeleteRecoverySection? = null
    /**
     * Ids of finished cloud operations already reported. A repeated report of the same completion
     * does not schedule another refresh.
     */
    private val observedCloudCompletions = mutableSetOf<String>()
    internal val homeDeleteRecovery by lazy { HomeDeleteRecoveryEngine.get(this) }
    /**
     * Latest deletion tasks from the file-sync coordinator. itemsWithDeviceStatus reads it on
     * every render.
     */
    internal var deletionTasks: List<DeviceDeletionTask> = emptyList()
    /**
     * canPresent keeps the presenter off a finishing or destroyed activity. After an update it
     * reloads both the recovery banner and the current tab.
     */
    private val localRecoveryPresenter by lazy {
        HomeDeleteRecoveryPresenter(
            activity = this,
            lifecycleOwner = this,
            canPresent = { !isFinishing && !isDestroyed },
            onUpdated = {
                refreshLocalRecovery()
                refresh()
            },
        )
    }

    /**
     * At most one purge confirmation is kept. A new one dismisses the previous one, and onDestroy
     * dismisses what is left.
     */
    private var purgeConfirmDialog: FigDialog? = null
    private val adapter = TrashAdapter(
        onRestore = { restore(it) },
        onPurge = { confirmPurge(it) },
        onToggleSelect = { toggleSelect(it) },
    )

    /**
     * Everything keyed to "the visible tab" goes through this, so flipping isChatTab switches
     * every read at once.
     */
    private val currentState: TabState get() = if (isChatTab) chatState else audioState

    override fun onCreate(savedInstanceState: Bundle?) {
        // Transparent light system bars let content draw behind them. The insets listener below
        // adds that space back as padding.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        binding = ActivityTrashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.trashList.layoutManager = LinearLayoutManager(this)
        binding.trashList.adapter = adapter

        setUpPaging()

        // onFresh receives the current batch operations. Example: the first report has finished
        // {a}, so a is new and a refresh is pending. A later report with {a, b} schedules another
        // because of b. Repeating {a, b} changes nothing. Delete receipts are recorded only when
        // HomeDeleteContext.capture returns a context.
        cloudStatus = CloudBatchStatusController(
            activity = this,
            owner = this,
            banner = binding.cloudBatchStatus,
            historyEntry = binding.trashBatchHistory,
            onFresh = { operations ->
                val finishedIds = operations.filter { it.finished }.map { it.operationId }.toSet()
                if (finishedIds.any { it !in observedCloudCompletions }) {
                    cloudRefreshPending = true
                }
                observedCloudCompletions.addAll(finishedIds)
                flushCloudChanges()
                HomeDeleteContext.capture(this)?.let { context ->
                    lifecycleScope.launch {
                        recordDeleteReceipts(operations, context)
                    }
                }
            },
        )
        // The recovery banner is added into its container, and tapping its action opens the
        // recovery presenter.
        localRecoverySection = HomeDeleteRecoverySection(this) { localRecoveryPresenter.show() }
            .also { binding.homeDeleteRecoveryContainer.addView(it) }
        lifecycleScope.launch {
            // Reloads the banner on every recovery-store change for as long as lifecycleScope is
            // active.
            homeDeleteRecovery.changes.collect { refreshLocalRecovery() }
        }
        startDeletionTaskObservation()

        binding.trashBackButton.setOnClickListener { finish() }
        binding.trashCancelEdit.setOnClickListener { exitSelection() }
        binding.trashEditAction.setOnClickListener { onEditActionClicked() }
        binding.trashTabAudio.setOnClickListener { switchTab(chat = false) }
        binding.trashTabChat.setOnClickListener { switchTab(chat = true) }
        binding.trashBulkRestore.setOnClickListener { onBulkRestore() }
        binding.trashBulkPurge.setOnClickListener { onBulkPurge() }
        // If the whole load failed, the tab is reloaded from scratch. Otherwise only a page
        // failed, and retry = true lets loadMore bypass the paginationFailed gate.
        binding.trashRetry.setOnClickListener {
            if (currentState.failed) refresh() else loadMore(isChatTab, retry = true)
        }

        // The XML paddings are read once, so each insets pass adds bar sizes to the originals
        // instead of stacking. Example: top padding 8 plus a status bar of 24 gives 32 on every
        // pass, never 56.
        val toolbarTopPadding = binding.trashToolbar.paddingTop
        val listBottomPadding = binding.trashList.paddingBottom
        val bulkBarBottomPadding = binding.trashBulkBar.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.trashToolbar.setPadding(
                binding.trashToolbar.paddingLeft,
                toolbarTopPadding + bars.top,
                binding.trashToolbar.paddingRight,
                binding.trashToolbar.paddingBottom,
            )
            binding.trashList.setPadding(
                binding.trashList.paddingLeft,
                binding.trashList.paddingTop,
                binding.trashList.paddingRight,
                listBottomPadding + bars.bottom,
            )
            binding.trashBulkBar.setPadding(
                binding.trashBulkBar.paddingLeft,
                binding.trashBulkBar.paddingTop,
                binding.trashBulkBar.paddingRight,
                bulkBarBottomPadding + bars.bottom,
            )
            // Returns the insets unchanged rather than consuming them.
            insets
        }
    }

    /**
     * Open so a subclass can replace the observation. It refreshes the coordinator's presentation
     * and toasts if its storage failed to persist. It then re-renders on every task list, a
     * collect that suspends until lifecycleScope ends.
     */
    protected open fun startDeletionTaskObservation() {
        lifecycleScope.launch {
            val coordinator = FileSyncCoordinator.getInstance(this@TrashActivity).deletionCoordinator
            coordinator.refreshPresentation()
            if (coordinator.persistenceFailed.value) {
                ToastHelper.showMessage(
                    this@TrashActivity,
                    R.string.card_source_storage_failed,
                )
            }
            coordinator.repository.tasks.collect {
                deletionTasks = it
                render()
            }
        }
    }

    /**
     * The list is not reloaded in selection mode, so rows the user has selected do not change
     * underneath them.
     */
    override fun onResume() {
        super.onResume()
        cloudStatus?.refresh()
        if (::binding.isInitialized) refreshLocalRecovery()
        if (!selectionMode) refresh()
    }

    /**
     * Without a delete context the banner is hidden. The context is captured before the scan and
     * checked afterwards, so a scan finished for a context that is no longer current is dropped.
     * Only pending records count, and their operation ids tell cloudStatus which batches are
     * already shown here. The banner is visible when there are pending records or unreadable ids.
     * Unreadable ids replace the count summary with the read-failure text.
     */
    internal fun refreshLocalRecovery() {
        val context = HomeDeleteContext.capture(this)
        if (context == null) {
            localRecoverySection?.visibility = android.view.View.GONE
            return
        }
        lifecycleScope.launch {
            try {
                val scan = homeDeleteRecovery.list()
                if (!context.isCurrent() || isFinishing) return@launch
                val records = scan.records.filter(HomeDeleteRecoveryDisplay::pending)
                cloudStatus?.setLocallyRepresentedOperations(records.mapNotNull { it.receipt?.operationId }.toSet())
                localRecoverySection?.render(HomeDeleteRecoverySection.State(
                    title = getString(R.string.delete_recovery_title),
                    summary = if (scan.unreadableIds.isEmpty()) {
                        AppLocaleResolver.quantityString(this@TrashActivity, R.plurals.delete_recovery_summary, records.size, records.size)
                    } else {
                        getString(R.string.delete_recovery_read_failed)
                    },
                    action = getString(R.string.cloud_batch_view),
                    loading = false,
                    visible = records.isNotEmpty() || scan.unreadableIds.isNotEmpty(),
                ))
            } catch (e: Exception) {
                // A failed scan still shows the banner, with a retry action, as long as the
                // context is current.
                if (!context.isCurrent()) return@launch
                localRecoverySection?.render(HomeDeleteRecoverySection.State(
                    title = getString(R.string.delete_recovery_title),
                    summary = getString(R.string.delete_recovery_read_failed),
                    action = getString(R.string.retry),
                    loading = false,
                    visible = true,
                ))
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back leaves selection mode first, and only closes the screen when not selecting.
        if (selectionMode) exitSelection() else super.onBackPressed()
    }

    // ─── Tab + 多选 ────────────────────────────────────────────────────

    private fun switchTab(chat: Boolean) {
        // Tab switching is blocked during selection or a write. Cached rows of the new tab render
        // at once, before refresh returns.
        if (isChatTab == chat || selectionMode || bulkRunning) return
        isChatTab = chat
        selectionMode = false
        selectedIds.clear()
        render()
        refresh()
    }

    /** 未多选时进入多选；已多选时在全选 / 取消全选之间切换。 */
    private fun onEditActionClicked() {
        if (bulkRunning) return
        if (!selectionMode) {
            // An empty tab cannot enter selection. Inside selection the button toggles between
            // select-all and clear.
            if (currentState.items.isEmpty()) return
            selectionMode = true
            selectedIds.clear()
        } else if (isAllSelected()) {
            selectedIds.clear()
        } else {
            selectCloudAll()
        }
        render()
    }

    private fun selectCloudAll() {
        if (selectingAll) return
        // Needs a displayed epoch that is still valid. Without one, select-all silently does
        // nothing.
        val epoch = displayEpoch?.takeIf(epochGate::isTokenValid) ?: return
        // An existing snapshot already lists every selectable id, so selection is filled
        // synchronously without a fetch.
        cloudSnapshot?.let { snapshot ->
            selectedIds.clear()
            selectedIds.addAll(snapshot.items.map { it.id })
            render()
            return
        }
        val chat = isChatTab
        // The new generation plus selectingAll mark this fetch. exitSelection or an account change
        // bumps the counter, so the result can be identified as abandoned.
        val generation = ++selectAllGeneration
        selectingAll = true
        render()
        lifecycleScope.launch {
            selectCloudAll(chat, epoch, generation)
        }
    }

    internal fun exitSelection() {
        selectionMode = false
        selectedIds.clear()
        cloudSnapshot = null
        selectingAll = false
        // Bumping the counter makes any select-all still in flight outdated.
        selectAllGeneration++
        render()
    }

    private fun toggleSelect(item: TrashUiItem) {
        // Toggles are ignored while select-all loads. With a snapshot, rows outside it cannot be
        // selected.
        if (selectingAll) return
        cloudSnapshot?.let { snapshot -> if (snapshot.items.none { it.id == item.id }) return }
        // add returns false for an id already selected, which turns the call into a removal.
        if (!selectedIds.add(item.id)) selectedIds.remove(item.id)
        render()
    }

    /** 已选集合与云端快照的全部 id 一致时视为全选。 */
    private fun isAllSelected(): Boolean {
        val snapshot = cloudSnapshot ?: return false
        val ids = snapshot.items.map { it.id }
        return ids.isNotEmpty() && selectedIds.size == ids.size && selectedIds.containsAll(ids)
    }

    private fun activateEpoch(): AccountEpochToken? {
        // The token is null when the gate has no owner fingerprint. An unchanged token, including
        // null followed by null, returns early without resetting anything.
        val next = epochGate.snapshot().ownerFingerprint?.let(epochGate::capture)
        if (displayEpoch == next) return next
        displayEpoch = next
        // A different account invalidates both tabs through their generations. It also invalidates
        // pending writes through mutationGeneration and drops the selection, select-all and
        // cloud-completion bookkeeping.
        audioState.reset()
        chatState.reset()
        mutationGeneration++
        bulkRunning = false
        selectionMode = false
        selectedIds.clear()
        cloudSnapshot = null
        selectingAll = false
        selectAllGeneration++
        observedCloudCompletions.clear()
        cloudRefreshPending = false
        return next
    }

    /**
     * All three checks must hold. The token must be the one on screen, still valid in the gate,
     * and the tab must not have been refreshed or reset since the request started.
     */
    internal fun accepts(epoch: AccountEpochToken, state: TabState, generation: Long): Boolean =
        displayEpoch == epoch && epochGate.isTokenValid(epoch) && state.generation == generation

    // ─── 加载 / 分页 ───────────────────────────────────────────────────

    internal fun refresh(chat: Boolean = isChatTab) {
        // Calling activateEpoch first means an account change resets everything before this tab is
        // reloaded.
        val state = if (chat) chatState else audioState
        val epoch = activateEpoch()
        // With no account, the tab is marked failed and loaded, so the empty hint shows the
        // load-failed text and no request is made.
        if (epoch == null) {
            state.failed = true
            state.loaded = true
            render()
            return
        }
        // Incrementing the generation makes any earlier refresh or page request for this tab
        // stale. Old rows stay visible until the new result arrives.
        val generation = ++state.generation
        state.refreshing = true
        state.loadingMore = false
        state.paginationFailed = false
        // A refresh of the hidden tab updates its state without re-rendering the visible one.
        if (chat == isChatTab) render()
        lifecycleScope.launch {
            refreshTab(chat, epoch, state, generation)
        }
    }

    private fun loadMore(chat: Boolean, retry: Boolean = false) {
        val epoch = activateEpoch() ?: return
        val state = if (chat) chatState else audioState
        // Paging waits for any refresh, page load, tab failure or write. After a page failure it
        // waits for an explicit retry.
        if (state.refreshing || state.loadingMore || state.failed || bulkRunning || (state.paginationFailed && !retry)) return
        // A null token means there is nothing more to page for this query.
        val token = state.pager.tokenFor(state.queryKey) ?: return
        // The generation is not bumped here, so a refresh started meanwhile turns this page stale.
        val generation = state.generation
        state.loadingMore = true
        state.paginationFailed = false
        if (chat == isChatTab) render()
        lifecycleScope.launch { loadMorePage(chat, token, epoch, state, generation) }
    }

    private fun setUpPaging() {
        binding.trashList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Paging reacts only to downward scrolls. Example: with 20 items and a threshold
                // of 5, it triggers once the last visible position reaches 15. The loadingMore
                // guard in loadMore absorbs repeated triggers.
                if (dy <= 0) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val lastVisible = lm.findLastVisibleItemPosition()
                if (lastVisible >= lm.itemCount - PAGE_PREFETCH_THRESHOLD) loadMore(isChatTab)
            }
        })
    }

    /** 单项 / 批量写成功后：从对应 Tab 本地缓存移除已删项 + 微调总数（不整表刷新），并收敛已选集合。 */
    internal fun removeConfirmed(chat: Boolean, ids: List<String>) {
        // The total drops only by ids actually present in the cache. Example: a total of 12 and
        // ids [a, b, x] with x not loaded gives 10, never below 0. The selection is pruned only
        // for the visible tab, against the snapshot if there is one, else against the remaining
        // rows.
        val state = if (chat) chatState else audioState
        val removed = ids.toSet()
        val removedVisible = state.items.count { it.id in removed }
        state.items.removeAll { it.id in removed }
        state.total = (state.total - removedVisible).coerceAtLeast(0)
        if (chat == isChatTab) {
            val validIds = cloudSnapshot?.items?.map { it.id }?.toSet() ?: state.items.map { it.id }.toSet()
            selectedIds.retainAll(validIds)
        }
    }

    internal fun render() {
        // The cloud batch banner is suppressed during selection mode.
        cloudStatus?.setSuppressed(selectionMode)
        val state = currentState
        val richItems = itemsWithDeviceStatus(state.items)
        // The selected ids are copied with toSet, so later changes to selectedIds do not alter
        // what was submitted.
        adapter.submit(richItems, selectionMode, selectedIds.toSet(), bulkRunning)
        renderTabs()
        renderToolbar()
        renderBulkBar()
        // The recovery bar shows on either kind of failure. Its message shows only when rows are
        // present.
        binding.trashRecoveryBar.visibility = if (state.failed || state.paginationFailed) View.VISIBLE else View.GONE
        binding.trashRecoveryMessage.visibility = if (state.items.isNotEmpty()) View.VISIBLE else View.GONE
        binding.trashRetry.isEnabled = !state.refreshing && !state.loadingMore && !bulkRunning

        val empty = state.items.isEmpty()
        // The empty hint waits for loaded, so no empty text appears before the first response.
        binding.trashHint.visibility = if (empty && state.loaded) View.VISIBLE else View.GONE
        // 次级说明行只在对话 Tab 加载成功后的空态显示。
        binding.trashHintDetail.visibility =
            if (empty && state.loaded && !state.failed && isChatTab) View.VISIBLE else View.GONE
        if (empty && state.loaded) {
            binding.trashHint.setText(
                when {
                    state.failed -> R.string.trash_load_failed
                    isChatTab -> R.string.trash_empty_chat
                    else -> R.string.trash_empty_audio
                },
            )
        }
        flushCloudChanges()
    }

    private fun flushCloudChanges() {
        // Deferred while selecting, writing or loading the visible tab. render calls this on every
        // pass, so the refresh runs as soon as the blocker clears.
        if (!cloudRefreshPending || selectionMode || bulkRunning || currentState.refreshing || currentState.loadingMore) return
        // The flag is cleared before refresh, whose render calls back here. That re-entry finds
        // nothing pending and does not loop.
        cloudRefreshPending = false
        refresh()
    }

    /**
     * Chat rows never get a device status. A recording takes the most recently updated deletion
     * task that contains its card. The label also depends on whether that task's device MAC
     * matches the connected device, compared case-insensitively, with the control link ready. Rows
     * in no task get null.
     */
    protected open fun itemsWithDeviceStatus(items: List<TrashUiItem>): List<TrashUiItem> {
        val manager = BleDeviceManager.getInstance(this)
        return items.map { item ->
            val task = if (item.isChat) {
                null
            } else {
                deletionTasks
                    .filter { task -> task.cards.any { it.cardId == item.id } }
                    .maxByOrNull { it.updatedAtMillis }
            }
            val status = task?.let {
                val current = manager.isControlLinkReady &&
                    manager.getCurrentDevice()?.device?.address.equals(it.target.deviceMac, true)
                DeviceDeletionPresentation.label(it, current)
            }
            item.copy(deviceStatusRes = status)
        }
    }

    private fun renderTabs() {
        binding.trashTabAudio.isSelected = !isChatTab
        binding.trashTabChat.isSelected = isChatTab
        // Both tab labels show their totals, so the hidden tab's count stays visible too.
        binding.trashTabAudio.text = getString(R.string.trash_tab_audio_fmt, audioState.total)
        binding.trashTabChat.text = getString(R.string.trash_tab_chat_fmt, chatState.total)
        binding.trashTabAudio.isEnabled = !selectionMode && !bulkRunning
        binding.trashTabChat.isEnabled = !selectionMode && !bulkRunning
    }

    private fun renderToolbar() {
        // Back and cancel swap with INVISIBLE rather than GONE, which keeps the toolbar layout
        // fixed.
        binding.trashBackButton.visibility = if (selectionMode) android.view.View.INVISIBLE else android.view.View.VISIBLE
        binding.trashCancelEdit.visibility = if (selectionMode) android.view.View.VISIBLE else android.view.View.INVISIBLE
        binding.trashBatchHistory.visibility = if (selectionMode) android.view.View.GONE else android.view.View.VISIBLE
        binding.trashBatchHistory.isEnabled = !bulkRunning
        binding.trashCancelEdit.isEnabled = !bulkRunning
        // Outside selection, the edit action is enabled only when the tab has rows. It is disabled
        // during writes and select-all.
        val dataActionEnabled = !bulkRunning && !selectingAll && (selectionMode || currentState.items.isNotEmpty())
        binding.trashEditAction.isEnabled = dataActionEnabled
        binding.trashEditAction.alpha = if (dataActionEnabled) 1f else DISABLED_ALPHA
        binding.trashTitle.text = if (selectionMode) {
            getString(R.string.trash_selected_fmt, selectedIds.size)
        } else {
            getString(R.string.my_trash)
        }
        // Label precedence: loading select-all, then edit outside selection, then deselect when
        // everything is selected, else select-all.
        binding.trashEditAction.setText(
            when {
                selectingAll -> R.string.cloud_selection_loading
                !selectionMode -> R.string.trash_edit
                isAllSelected() -> R.string.trash_deselect_all
                else -> R.string.trash_select_all
            },
        )
        // Hidden only when a loaded tab is empty outside selection.
        binding.trashEditAction.visibility =
            if (selectionMode || !currentState.loaded || currentState.items.isNotEmpty()) View.VISIBLE else View.INVISIBLE
    }

    private fun renderBulkBar() {
        // The bar exists only in selection mode. Its buttons need at least one selected id, no
        // write running and no select-all loading.
        val show = selectionMode
        binding.trashBulkBar.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        val count = selectedIds.size
        val enabled = count > 0 && !bulkRunning && !selectingAll
        binding.trashBulkRestore.isEnabled = enabled
        binding.trashBulkPurge.isEnabled = enabled
        binding.trashBulkRestore.alpha = if (enabled) 1f else DISABLED_ALPHA
        binding.trashBulkPurge.alpha = if (enabled) 1f else DISABLED_ALPHA
        val restoreLabel = getString(R.string.trash_bulk_restore_fmt, count)
        binding.trashBulkRestoreLabel.text = restoreLabel
        binding.trashBulkRestore.contentDescription = restoreLabel
        // The purge label switches to its "all" wording when the selection covers the whole
        // snapshot.
        val purgeLabel = if (isAllSelected()) {
            getString(R.string.trash_bulk_purge_all_fmt, count)
        } else {
            getString(R.string.trash_bulk_purge_fmt, count)
        }
        binding.trashBulkPurgeLabel.text = purgeLabel
        binding.trashBulkPurge.contentDescription = purgeLabel
    }

    // ─── 单项操作 ──────────────────────────────────────────────────────

    /** 恢复：无二次确认。 */
    private fun restore(item: TrashUiItem) = runSingle(item, false)

    /** 彻底删除：先弹危险确认，确认后再执行。 */
    private fun confirmPurge(item: TrashUiItem) {
        // Any previous confirmation is dismissed first. The purge runs only from the destructive
        // primary action.
        purgeConfirmDialog?.dismiss()
        val dialog = FigDialog.Builder(this)
            .setTitle(
                if (item.isChat) R.string.trash_purge_confirm_title_chat
                else R.string.trash_purge_confirm_title_audio,
            )
            .setMessage(
                if (item.isChat) R.string.trash_purge_confirm_message_chat
                else R.string.trash_purge_confirm_message_audio,
            )
            .setSecondaryAction(android.R.string.cancel)
            .setPrimaryAction(R.string.trash_menu_purge, FigDialog.ActionTone.DESTRUCTIVE) {
                runSingle(item, true)
            }
            .show()
        purgeConfirmDialog = dialog
    }

    /**
     * 单项恢复 / 彻底删除；成功后该行静默移出列表并更新对应 Tab 总数。
     */
    private fun runSingle(item: TrashUiItem, purge: Boolean) {
        // Rejected while any write runs, or when the row belongs to the tab not shown.
        if (bulkRunning || item.isChat != isChatTab) return
        // With no valid epoch, activateEpoch runs, possibly resetting everything for a new
        // account, and the screen re-renders without performing the action.
        val epoch = displayEpoch?.takeIf(epochGate::isTokenValid) ?: return activateEpoch().let { render() }
        val state = currentState
        // A row already removed from the cache is a no-op. This covers a second tap or a
        // confirmation that outlived a reload.
        if (state.items.none { it.id == item.id }) return
        val chat = item.isChat
        // The new mutation generation and bulkRunning lock the screen. Both the generation and the
        // epoch go to the suspend overload that performs the write.
        val generation = ++mutationGeneration
        bulkRunning = true
        render()
        lifecycleScope.launch {
            runSingle(chat, purge, item, epoch, generation)
        }
    }

    /**
     * After a write on one tab, the other tab's count is re-fetched. It is applied only if the
     * count is non-null, the origin tab still accepts originGeneration, and the other tab's
     * generation is unchanged since the request began. Only the tab labels are redrawn.
     */
    internal suspend fun refreshOtherTabCount(chatTabWasActive: Boolean, epoch: AccountEpochToken, originGeneration: Long) {
        val state = if (chatTabWasActive) chatState else audioState
        val other = if (chatTabWasActive) audioState else chatState
        val otherGeneration = other.generation
        val count = if (chatTabWasActive) repo.audioCount(epoch) else repo.chatCount(epoch)
        if (count != null && accepts(epoch, state, originGeneration) && other.generation == otherGeneration) {
            other.total = count
            renderTabs()
        }
    }

    private fun onBulkRestore() {
        // Bulk restore starts without confirmation.
        if (selectedIds.isEmpty() || bulkRunning) return
        runBulk("restore")
    }

    private fun onBulkPurge() {
        if (selectedIds.isEmpty() || bulkRunning) return
        // The count and the all-selected flag are read when the dialog opens. runBulk reads the
        // selection again when the user confirms.
        val count = selectedIds.size
        val allSelected = isAllSelected()
        // 危险确认：全部选中时用「清空」标题，否则用批量彻底删除标题。
        purgeConfirmDialog?.dismiss()
        val dialog = FigDialog.Builder(this)
            .setTitle(
                if (allSelected) R.string.trash_clear_all_confirm_title
                else R.string.trash_bulk_purge_confirm_title,
            )
            .setMessage(
                AppLocaleResolver.quantityString(
                    this,
                    if (isChatTab) R.plurals.trash_bulk_purge_confirm_message_chat
                    else R.plurals.trash_bulk_purge_confirm_message_audio,
                    count,
                    count,
                ),
            )
            .setSecondaryAction(android.R.string.cancel)
            .setPrimaryAction(R.string.trash_menu_purge, FigDialog.ActionTone.DESTRUCTIVE) {
                runBulk("purge")
            }
            .show()
        purgeConfirmDialog = dialog
    }

    /** 批量：以当前已选 id（及可用的云端快照）发起云端批量操作。 */
    private fun runBulk(action: String) {
        if (bulkRunning) return
        // An invalid epoch triggers activateEpoch and a re-render instead of the action.
        val epoch = displayEpoch?.takeIf(epochGate::isTokenValid) ?: return activateEpoch().let { render() }
        // The ids are copied, so later selection changes do not alter the batch in progress. The
        // snapshot may be null and is passed through as is.
        val ids = selectedIds.toList()
        if (ids.isEmpty()) return
        runCloudBulk(cloudSnapshot, ids, action, epoch)
    }

    /**
     * Locks the screen and shows a non-cancelable progress dialog that starts at 0 of the selected
     * count. The repository's progress callback hops to the main dispatcher to update that dialog,
     * tagged with this epoch and generation.
     */
    internal fun runLegacyBulk(action: String, ids: List<String>, epoch: AccountEpochToken) {
        val chat = isChatTab
        val generation = ++mutationGeneration
        bulkRunning = true
        render()
        bulkProgressDialog?.dismiss()
        val dialog = FigDialog.Builder(this)
            .setTitle(R.string.cloud_batch_title)
            .setMessage(getString(R.string.cloud_batch_processed, 0, ids.size))
            .setCancelable(false)
            .show()
        bulkProgressDialog = dialog
        repo.batchProgress = { processed, total ->
            withContext(Dispatchers.Main.immediate) {
                updateLegacyBulkProgress(epoch, generation, dialog, processed, total)
            }
        }
        lifecycleScope.launch {
            runLegacyBulk(chat, action, ids, epoch, generation, dialog)
        }
    }

    /**
     * Open dialogs are dismissed so none outlives the activity's window.
     */
    override fun onDestroy() {
        bulkProgressDialog?.dismiss()
        bulkProgressDialog = null
        purgeConfirmDialog?.dismiss()
        purgeConfirmDialog = null
        super.onDestroy()
    }

    /**
     * Same locking and progress dialog as the legacy path, without a repository progress callback.
     * The snapshot and captured tab go to the suspend overload.
     */
    private fun runCloudBulk(
        snapshot: CloudSelectionSnapshot?,
        ids: List<String>,
        action: String,
        epoch: AccountEpochToken,
    ) {
        val generation = ++mutationGeneration
        val chat = isChatTab
        bulkRunning = true
        render()
        bulkProgressDialog?.dismiss()
        val dialog = FigDialog.Builder(this)
            .setTitle(R.string.cloud_batch_title)
            .setMessage(getString(R.string.cloud_batch_processed, 0, ids.size))
            .setCancelable(false)
            .show()
        bulkProgressDialog = dialog
        lifecycleScope.launch {
            runCloudBulk(snapshot, chat, epoch, generation, ids, action, dialog)
        }
    }

    internal fun toUiItem(bean: TrashedCardBean): TrashUiItem {
        // 会议时间（无则回落 createdAt）的相对日期。
        val date = DateFormatter.formatRelativeDay(this, bean.payload?.info?.meetingTime)
            ?: DateFormatter.formatIsoToRelativeDay(this, bean.createdAt)
        val duration = DurationFormatter.format(bean.payload?.info?.meetingDuration)
        return TrashUiItem(
            id = bean.cardId,
            title = bean.title?.takeIf { it.isNotBlank() } ?: getString(R.string.trash_untitled_recording),
            meta = listOfNotNull(date, duration).joinToString(SEPARATOR).takeIf { it.isNotBlank() },
            remainingDays = bean.remainingDays,
            isChat = false,
        )
    }

    internal fun toUiItem(bean: ChatSessionBean): TrashUiItem {
        // 来源按类型区分（设备 / 来自会议《标题》/ 来自会议（未命名）），无来源时回落会话时间。
        val source = bean.source
        // Precedence: a device source wins, then a non-blank card title, then a meeting type
        // without a title. Otherwise the session time is used. A non-blank cardTitle implies
        // source is non-null, which the !! relies on.
        val subtitle = when {
            source?.type == "device" -> getString(R.string.pro_voice_history_source)
            !source?.cardTitle.isNullOrBlank() ->
                getString(R.string.fig_recents_from_meeting, source!!.cardTitle)
            source?.type == "meeting" -> getString(R.string.fig_recents_from_meeting_unknown)
            else -> null
        }
        return TrashUiItem(
            id = bean.channelId,
            title = bean.title?.takeIf { it.isNotBlank() }
                ?: getString(R.string.chat_conversation_default_title),
            meta = subtitle ?: DateFormatter.formatIsoToSessionTime(this, bean.lastMessageAt),
            remainingDays = bean.remainingDays,
            isChat = true,
        )
    }

    companion object {
        /**
         * Prefetch starts once the last visible row is within this many rows of the end.
         */
        private const val PAGE_PREFETCH_THRESHOLD = 5 // 剩余不足 5 项时预取下一页
        private const val SEPARATOR = " · "
        private const val DISABLED_ALPHA = 0.4f

        /**
         * The screen takes no extras, so the intent carries only the target class.
         */
        fun intent(context: Context) = Intent(context, TrashActivity::class.java)
    }
}
