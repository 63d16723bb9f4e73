/*
 * Builds the long-press action sheet for one home card and runs whichever action is picked: cloud
 * audio play or download, transcription recovery, rename, read toggle, share, export, selection or
 * delete. showMenu decides which actions appear from the card's owner token, type, read state,
 * recovery state and export eligibility. The action lambdas hand the work to
 * HomeCloudRecordingActions, the multi-select controller, the share controller or the rename flow.
 * A successful rename is written to the in-memory list, the Room row and the detail cache, in that
 * order.
 */
package com.bravavio.aiows.android.home.actions

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.service.RecordingPrecheckPolicy
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.home.adapter.isCardRead
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.data.AccountReadGuideSync
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.multiselect.HomeMultiSelectController
import com.bravavio.aiows.android.home.viewmodel.CardViewModel
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.retranscribe.CardContentReplaced
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * messages supplies the list that a rename patches in place, and refreshList redraws it;
 * chooseTranscriptions is a no-op unless one is passed in.
 */
class HomeCardActionsController(
    private val activity: AppCompatActivity,
    private val lifecycleOwner: LifecycleOwner,
    private val cardViewModel: CardViewModel,
    private val chooseTranscriptions: () -> Unit = {},
    private val multiSelect: HomeMultiSelectController,
    private val messages: () -> List<HomeCardTask>,
    private val refreshList: () -> Unit,
) {
    private val disposables = CompositeDisposable()
    // 重命名请求持续到 owner 销毁，才能回调 complete 并写回本地。
    private val renameDisposables = CompositeDisposable().also { d ->
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            // dispose, not clear, so the container is dead after destroy and CompositeDisposable
            // disposes anything added to it later right away.
            override fun onDestroy(owner: LifecycleOwner) { d.dispose() }
        })
    }
    private val cloudAudio = HomeCloudRecordingActions(activity, lifecycleOwner)
    // 菜单弹出时回调对应卡片的 cardId。
    var onMenuPresented: ((String) -> Unit)? = null

    fun showMenu(card: HomeCardTask.Card) {
        // A missing or blank card id shows no menu at all.
        val cardId = card.cardVo?.card_id.orEmpty()
        if (cardId.isBlank()) return
        val title = displayTitle(card)
        // True only when a file entity exists, is local-only and its failure reason counts as a
        // hold; a null entity gives null, and the == true check turns that into false.
        val localOnlyHeld = card.cardFileInfoEntity?.let {
            it.isLocalOnly && RecordingPrecheckPolicy.isHold(it.failureReason)
        } == true
        // 仅本地且被拦截的录音不提供转写恢复；其余按任务额度耗尽判定。
        val transcriptionRecoverable = !localOnlyHeld && HomeAudioTranscriptionStatus.isQuotaExhaustedFailure(
            HomeCardActionEligibility.effectiveMeetingTaskStatus(card),
            card.cardVo?.payload?.temp?.meetingTaskStatusText,
        )
        // With a null cardVo this whole block yields null and the elvis return below skips the
        // sheet.
        val actions = card.cardVo?.let { cardVo ->
            val cardAccountGate = AccountEpochGates.get(activity)
            // A blank user_id leaves both owner and token null, which removes the read toggle and
            // both cloud audio actions.
            val cardOwner = cardVo.user_id.orEmpty().takeIf(String::isNotBlank)
            // The token is captured once when the menu opens and passed on to the read toggle and
            // the cloud audio calls.
            val cardToken = cardOwner?.let { cardAccountGate.capture(AccountEpochGates.fingerprintFor(it)) }
            // Read state is read once here, so the label and the value written (!isRead) agree;
            // reopening the menu picks up the new state.
            val isRead = isCardRead(activity, cardVo, cardId)
            val readAction = if (!AccountReadGuideSync.serverTarget(cardVo) || cardToken == null) null else {
                FigActionSheet.Action(
                    labelRes = if (isRead) R.string.parity_management_mark_unread
                        else R.string.parity_management_mark_read,
                    iconRes = R.drawable.ic_fig_recording_menu_multi,
                ) {
                    // setCardRead returns whether it succeeded: true redraws the list, false shows
                    // a toast and the list is left as it was.
                    if (AccountReadGuideSync.get(activity)
                            .setCardRead(cardOwner.orEmpty(), cardId, !isRead, cardToken)
                    ) refreshList() else ToastHelper.showMessage(
                        activity,
                        R.string.parity_management_read_failed,
                    )
                }
            }
            // Array order is the order shown in the sheet, and filterNotNull drops the actions
            // turned off by takeIf. For example, a non-transcript card with no owner that cannot
            // be exported shows only rename, select and delete, plus recovery when its failure is
            // recoverable.
            arrayOf(
                // 云端录音播放/下载：仅 transcript 类型且有账号令牌的卡片。
                cardToken?.takeIf { cardVo.type == "transcript" }?.let { token ->
                    FigActionSheet.Action(R.string.entry_play_audio, R.drawable.ic_fig_recording_menu_export_audio) {
                        cloudAudio.play(cardId, token)
                    }
                },
                cardToken?.takeIf { cardVo.type == "transcript" }?.let { token ->
                    FigActionSheet.Action(R.string.entry_download_audio, R.drawable.ic_fig_recording_menu_export_audio) {
                        cloudAudio.download(cardId, token)
                    }
                },
                FigActionSheet.Action(R.string.transcription_recovery_title, R.drawable.ic_fig_recording_menu_multi) {
                    // The callback takes no card id, so the caller must already know which card it
                    // is for.
                    chooseTranscriptions()
                }.takeIf { transcriptionRecoverable },
                // 重命名：预填与展示名同源（displayTitle）。
                FigActionSheet.Action(R.string.home_card_menu_rename, R.drawable.ic_fig_recording_menu_rename) {
                    showRenameSheet(card, cardId)
                },
                readAction,
                // 分享/导出仅在卡片可导出时提供。
                FigActionSheet.Action(R.string.home_card_menu_share, R.drawable.ic_fig_recording_menu_share) {
                    showShareSheet(card, cardId, title)
                }.takeIf { HomeCardActionEligibility.canExportCard(card) },
                FigActionSheet.Action(R.string.home_card_menu_export, R.drawable.ic_fig_multi_export) {
                    multiSelect.exportCards(listOf(cardId))
                }.takeIf { HomeCardActionEligibility.canExportCard(card) },
                FigActionSheet.Action(R.string.home_card_menu_select, R.drawable.ic_fig_recording_menu_multi) {
                    multiSelect.enterWithSelection(cardId)
                },
                FigActionSheet.Action(
                    labelRes = R.string.fig_recording_menu_delete,
                    iconRes = R.drawable.ic_fig_note_menu_delete,
                    tone = FigActionSheet.ActionTone.DESTRUCTIVE,
                ) {
                    multiSelect.confirmSingleCardDeletion(card)
                },
            ).filterNotNull()
        } ?: return
        // The sheet title uses the same displayTitle value that the rename sheet pre-fills.
        FigActionSheet.show(
            context = activity,
            title = title,
            actions = actions,
            // sheet 弹出后把 cardId 交给外部回调。
            onShown = { onMenuPresented?.invoke(cardId) },
        )
    }

    /** 重命名：提交后按 cardId 更新标题。 */
    private fun showRenameSheet(card: HomeCardTask.Card, cardId: String) {
        // Sample cards are rejected before the rename sheet opens, so no request is sent for them.
        if (SampleCards.isSample(card)) {  // 样本卡不可编辑
            ToastHelper.showMessage(activity, R.string.sample_recording_not_editable)
            return
        }
        // complete reports the outcome back to the sheet, and each request is held in
        // renameDisposables so it survives onStop.
        RecordingRenameSheet.show(activity, initialTitle = displayTitle(card)) { name, complete ->
            renameDisposables.add(
                cardViewModel.updateCardTitle(cardId, name)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { res ->
                            if (res.success) {
                                // res.data may be null; applyRenameLocally then patches the cached
                                // detail instead.
                                applyRenameLocally(cardId, name, res.data)
                                complete(true)
                            } else {
                                ToastHelper.showMessage(activity, R.string.recording_rename_failed)
                                complete(false)
                            }
                        },
                        { error ->
                            if (CardContentReplaced.matches(error)) {
                                ToastHelper.showMessage(activity, R.string.retranscribe_content_replaced)
                                // When the content was replaced on the server, a global refresh
                                // event is posted so the list reloads, and the rename is still
                                // reported as failed.
                                EventBusUtils.post(AppEvent.RefreshCardEvent)
                            } else {
                                ToastHelper.showMessage(activity, R.string.recording_rename_failed)
                            }
                            complete(false)
                        },
                    ),
            )
        }
    }

    /**
     * 重命名成功后同步三处、驱动刷新：
     * 1) 内存 HomeCardTask + 刷新列表；
     * 2) Room 中卡片的 title 与 payload.info.title；
     * 3) CardDetailCache 详情缓存（优先服务端回写的 [latestCard]，否则改缓存）。
     */
    private fun applyRenameLocally(cardId: String, newTitle: String, latestCard: CardVo?) {
        (messages().firstOrNull { it is HomeCardTask.Card && it.cardVo?.card_id == cardId } as? HomeCardTask.Card)
            ?.cardVo?.let { cv -> cv.title = newTitle; cv.payload.info.title = newTitle }
        // The redraw happens right after the in-memory patch, before the database and cache writes
        // finish. If no matching card is in the list, the redraw still runs.
        refreshList()
        // Database and cache calls use the application context.
        val appCtx = activity.applicationContext
        // lifecycleScope is cancelled on destroy, so these writes can be skipped if the owner is
        // destroyed first.
        lifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // A database failure is swallowed here, and the cache step below still runs.
                runCatching {
                    val dao = AppDatabase.getDatabase(appCtx).cardEntityDao()
                    // Re-saves the loaded row with both title fields changed; if there is no row
                    // for the id, nothing is written.
                    dao.queryByCardId(cardId)?.let { e -> e.title = newTitle; e.payload.info.title = newTitle; dao.insert(e) }
                }
            }
            // This runs back on the scope's main dispatcher. A server card with a non-blank
            // card_id replaces the cache entry whole; otherwise the cached entry is patched, and
            // if there is none nothing is saved.
            if (latestCard != null && !latestCard.card_id.isNullOrBlank()) {
                CardDetailCache.save(appCtx, latestCard)
            } else {
                CardDetailCache.load(appCtx, cardId)?.let { c -> c.title = newTitle; c.payload.info.title = newTitle; CardDetailCache.save(appCtx, c) }
            }
        }
    }

    /** 分享走 RecordingShareController；可导出时附带导出入口。 */
    private fun showShareSheet(card: HomeCardTask.Card, cardId: String, title: String) {
        // Null when the card cannot be exported, so the share sheet is given no export callback.
        val export = if (HomeCardActionEligibility.canExportCard(card)) {
            { multiSelect.exportCards(listOf(cardId)) }
        } else null
        // onBack reopens the menu with the same card snapshot, so visibility and read state are
        // worked out again.
        RecordingShareController.show(
            activity = activity,
            lifecycleOwner = lifecycleOwner,
            cardId = cardId,
            recordingTitle = title,
            // 从分享 sheet 返回即重新打开卡片菜单。
            onBack = { showMenu(card) },
            onExport = export,
        )
    }

    fun onStop() {
        // clear() disposes pending work but keeps the container usable, so work started
        // after a later restart still subscribes. Renames are held until destroy, so they still call complete.
        disposables.clear()
    }

    // Example: a CardVo title of "  " with payload title "Weekly sync" gives "Weekly sync",
    // because blank strings are skipped like nulls.
    private fun displayTitle(card: HomeCardTask.Card): String {
        // 标题优先 CardVo.title，其次 payload.info.title，均为空时用 fig_recording_title 占位。
        return card.cardVo?.title?.takeIf(String::isNotBlank)
            ?: card.cardVo?.payload?.info?.title?.takeIf(String::isNotBlank)
            ?: activity.getString(R.string.fig_recording_title)
    }
}
