/*
 * Puts the local card table, the card-file ledger table and the remote card API behind one set of
 * suspend functions. Local reads and writes run on Dispatchers.IO, and most home queries and bulk
 * replacements pass HomeRecordingSources.ALL, so only home-source cards are counted, paged or
 * replaced. Remote card fetches first call accountStateSync.beforeCardsFetch to get a read scope,
 * and report the returned cards to observe only when the response succeeds. List fetches then drop
 * cards that PendingReimportDeletionOutbox hides for the current owner. Calls that need AI check
 * aiConsentAccepted before any request, and getInstance builds one shared instance from the
 * application context.
 */
package com.bravavio.aiows.android.home.data

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.filesync.PendingReimportDeletionOutbox
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.AiConsentRequiredException
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.MessageCardRequest
import com.bravavio.aiows.android.common.network.withForegroundReadDeadline
import com.bravavio.aiows.android.common.network.bean.CardVoResponse
import com.bravavio.aiows.android.common.network.bean.CardsResponse
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.dao.CardEntityDao
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.dao.LocalBoxLedgerCoalesced
import com.bravavio.aiows.android.db.entity.CardEntity
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse
import com.bravavio.aiows.android.home.filter.HomeRecordingSources
import com.bravavio.aiows.android.trans.language.bindWithTranscribeLanguage
import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.rx3.rxSingle
import kotlinx.coroutines.withContext

/**
 * 卡片数据仓库
 * <p>
 * 封装 Room 卡片表、离线文件表的增删改查与远端卡片接口。
 */
class CardRepository(
    private val cardDao: CardEntityDao,
    private val cardFileInfoDao: CardFileInfoEntityDao,
    internal val api: ApiService,
    // AI 隐私同意状态；未同意时拒绝需要 AI 的远端请求。
    internal val aiConsentAccepted: () -> Boolean = AiConsentGate::isAccepted,
    // 卡片拉取前后的账户状态同步；为 null 时不做同步。
    private val accountStateSync: AccountReadGuideSync? = null,
    private val uploadContext: Context? = null
) {

    /** 查询本地全部卡片 */
    suspend fun queryAllCards(): List<CardEntity> = withContext(Dispatchers.IO) {
        cardDao.queryAll()
    }

    /**
     * Counts only cards whose source is in HomeRecordingSources.ALL, so the result can be smaller
     * than queryAllCards().size.
     */
    suspend fun countHomeCards(): Int = withContext(Dispatchers.IO) {
        cardDao.countForSources(HomeRecordingSources.ALL.toList())
    }

    /** 首页来源的 cardId 集合。 */
    suspend fun homeCardIDs(): Set<String> = withContext(Dispatchers.IO) {
        // The DAO returns a list; toSet collapses any repeated ids, so callers can use the result
        // for membership checks.
        cardDao.idsForSources(HomeRecordingSources.ALL.toList()).toSet()
    }

    /** 卡片表变更通知。 */
    fun observeCardChanges(): Flow<Int> = cardDao.observeCardTableChanges()

    /** 离线卡片文件表变更通知。 */
    fun observeCardFileChanges(): Flow<Int> = cardFileInfoDao.observeCardFileTableChanges()

    /** 按 cardId 查询本地卡片（返回 null 表示缓存未命中） */
    suspend fun queryCardById(cardId: String): CardEntity? = withContext(Dispatchers.IO) {
        cardDao.queryByCardId(cardId)
    }

    /** 读取首页前 limit 条 */
    suspend fun queryFirstPageCards(limit: Int): List<CardEntity> = withContext(Dispatchers.IO) {
        // The source list limits the page to home cards, as in the other paging queries below.
        cardDao.queryFirstPage(limit, HomeRecordingSources.ALL.toList())
    }

    /** 下一页：按 (meetingTime, cardId) keyset cursor 取下 limit 条 */
    suspend fun queryCardsAfter(cursorMeetingAt: Long, cursorCardId: String, limit: Int): List<CardEntity> = withContext(Dispatchers.IO) {
        // Pass the meetingTime and cardId of the last card already loaded; the pair together is
        // the cursor, so cards that share a meeting time are still told apart.
        cardDao.queryPageAfter(cursorMeetingAt, cursorCardId, limit, HomeRecordingSources.ALL.toList())
    }

    /** 读取从首页顶部到锚点卡片 (anchorMeetingAt, anchorCardId) 的本地窗口。 */
    suspend fun queryCardsWindowDownTo(anchorMeetingAt: Long, anchorCardId: String): List<CardEntity> =
        withContext(Dispatchers.IO) {
            cardDao.queryWindowDownTo(anchorMeetingAt, anchorCardId, HomeRecordingSources.ALL.toList())
        }

    /** 某张卡之后是否还有卡片（判断 hasMore） */
    suspend fun hasCardsOlderThan(cursorMeetingAt: Long, cursorCardId: String): Boolean = withContext(Dispatchers.IO) {
        // Takes the same cursor pair as queryCardsAfter, so a caller can check hasMore from the
        // last loaded card without fetching a page.
        cardDao.hasOlderThan(cursorMeetingAt, cursorCardId, HomeRecordingSources.ALL.toList())
    }

    /** 插入单张卡片到缓存 */
    suspend fun insertCard(entity: CardEntity): Unit = withContext(Dispatchers.IO) {
        cardDao.insert(entity)
    }

    /**
     * 写入单张卡片并保留本地已有转写。
     */
    suspend fun upsertCardPreservingTranscript(
        entity: CardEntity,
        displayCurrent: (() -> Boolean)? = null
    ): Unit = withContext(Dispatchers.IO) {
        // displayCurrent goes to the DAO unchanged; the default null passes no predicate.
        cardDao.upsertPreservingTranscript(entity, displayCurrent)
    }

    /**
     * 用首页来源的全量结果替换本地卡片，保留本地已有转写。
     */
    suspend fun replaceAllPreservingTranscript(
        entities: List<CardEntity>,
        acceptConfirmedEmpty: Boolean = false,
        emptyReplacementCandidateIds: Set<String>? = null,
        displayCurrent: (() -> Boolean)? = null
    ): Unit = withContext(Dispatchers.IO) {
        // Replacement is scoped to HomeRecordingSources.ALL; the empty-result flags and the
        // displayCurrent predicate go to the DAO as given.
        cardDao.replaceAllPreservingTranscript(
            entities,
            HomeRecordingSources.ALL.toList(),
            acceptConfirmedEmpty,
            emptyReplacementCandidateIds,
            displayCurrent
        )
    }

    /**
     * 批量写入卡片并保留本地已有转写。
     */
    suspend fun upsertCardsPreservingTranscript(
        entities: List<CardEntity>,
        displayCurrent: (() -> Boolean)? = null
    ): Unit = withContext(Dispatchers.IO) {
        cardDao.batchUpsertPreservingTranscript(entities, displayCurrent)
    }

    /**
     * 用返回的窗口替换首页来源的本地卡片，保留本地已有转写。
     */
    suspend fun replaceWindowPreservingTranscript(
        entities: List<CardEntity>,
        acceptConfirmedEmpty: Boolean = false,
        emptyReplacementCandidateIds: Set<String>? = null,
        authoritativeEnd: Boolean = false,
        displayCurrent: (() -> Boolean)? = null
    ): Unit = withContext(Dispatchers.IO) {
        // Same as replaceAllPreservingTranscript, plus authoritativeEnd, which is forwarded to the
        // DAO unchanged.
        cardDao.replaceWindowPreservingTranscript(
            entities,
            HomeRecordingSources.ALL.toList(),
            acceptConfirmedEmpty,
            emptyReplacementCandidateIds,
            authoritativeEnd,
            displayCurrent
        )
    }

    /**
     * 清除 cardId 以 hera_sample_ 开头的样例卡缓存。
     */
    suspend fun purgeSampleCardsFromCache(): Unit = withContext(Dispatchers.IO) {
        // The prefix is a fixed literal, so every cached card whose id starts with hera_sample_ is
        // removed, whatever its source.
        cardDao.deleteByCardIdPrefix("hera_sample_")
    }

    /** 读取全部本地离线卡片信息 */
    suspend fun queryAllCardFileInfo(): List<CardFileInfoEntity> = withContext(Dispatchers.IO) {
        cardFileInfoDao.queryAll()
    }

    /** 按文件名查询离线卡片信息（返回 null 表示未命中） */
    suspend fun queryCardFileInfoByFileName(fileName: String): CardFileInfoEntity? = withContext(Dispatchers.IO) {
        cardFileInfoDao.queryByFileName(fileName)
    }

    /**
     * 写入单条离线卡片信息
     *
     * @return 新增记录 rowId
     */
    suspend fun insertCardFileInfo(info: CardFileInfoEntity): Long = withContext(Dispatchers.IO) {
        // The returned value is whatever rowId the DAO insert reports.
        cardFileInfoDao.insert(info)
    }

    /**
     * 写入 Box 文件台账记录。
     */
    suspend fun upsertBoxCardFileInfo(info: CardFileInfoEntity): CardFileInfoEntity =
        withContext(Dispatchers.IO) {
            cardFileInfoDao.upsertBoxFileLedger(info)
        }

    suspend fun upsertBoxCardFileInfoForDisplay(
        info: CardFileInfoEntity,
        current: () -> Boolean
    ): CardFileInfoEntity = withContext(Dispatchers.IO) {
        // The current predicate goes to the DAO with the row; the returned entity comes from the
        // DAO, not from the info argument.
        cardFileInfoDao.upsertBoxFileLedgerForDisplay(info, current)
    }

    internal suspend fun coalesceLocalBoxRows(
        expected: List<CardFileInfoEntity>,
        owner: String,
        commitIfCurrent: (() -> Unit) -> Boolean
    ): LocalBoxLedgerCoalesced? = withContext(Dispatchers.IO) {
        // commitIfCurrent receives the commit action as a lambda and returns whether it ran; the
        // DAO decides what a false result means for the returned value.
        cardFileInfoDao.coalesceLocalBoxRows(expected, owner, commitIfCurrent)
    }

    /**
     * 远端拉取卡片列表。
     *
     * 成功返回时交给 AccountReadGuideSync 同步账户状态。
     */
    suspend fun fetchCardsRemote(
        type: String,
        limit: Int,
        cursor: String?,
        sortParams: Map<String, String> = emptyMap(),
        groupBounds: String? = null
    ): CardsResponse {
        // With no accountStateSync, readScope is null, so the request sends a null token and
        // nothing is observed afterwards.
        val readScope = accountStateSync?.beforeCardsFetch()
        // The sixth argument is true only when groupBounds is given and null otherwise; for
        // example, groupBounds = null sends null, while any non-null bounds send true.
        val response = api.getCards(type, limit, cursor, sortParams, groupBounds, if (groupBounds != null) true else null, HomeRecordingSources.queryValue(HomeRecordingSources.ALL), readScope?.token)
            .withForegroundReadDeadline()
            .await()
        // Account state is updated only from successful responses; a failed response is still
        // returned to the caller.
        if (response.success) {
            accountStateSync?.observe(readScope, response.data)
        }
        // 按当前账户过滤待删除的重导入卡片。
        val context = uploadContext ?: return response
        // Without an owner fingerprint the list is returned unfiltered, just as it is when there
        // is no upload context.
        val owner = AccountEpochGates.get(context).snapshot().ownerFingerprint
            ?: return response
        return response.copy(
            data = response.data.filterNot {
                PendingReimportDeletionOutbox.hides(context, owner, it)
            }
        )
    }

    /**
     * 远端拉取带筛选条件的卡片列表。
     */
    suspend fun fetchFilteredCardsRemote(
        type: String,
        limit: Int,
        cursor: String?,
        filters: Map<String, String>,
        groupBounds: String? = null
    ): CardsResponse {
        val readScope = accountStateSync?.beforeCardsFetch()
        // Unlike fetchCardsRemote, the filters map takes the sort-params slot and the sixth
        // argument is always true, even when groupBounds is null.
        val response = api.getCards(type, limit, cursor, filters, groupBounds, true, HomeRecordingSources.queryValue(HomeRecordingSources.ALL), readScope?.token)
            .withForegroundReadDeadline()
            .await()
        if (response.success) {
            accountStateSync?.observe(readScope, response.data)
        }
        // Applies the same owner-based deletion filter as fetchCardsRemote.
        val context = uploadContext ?: return response
        val owner = AccountEpochGates.get(context).snapshot().ownerFingerprint
            ?: return response
        return response.copy(
            data = response.data.filterNot {
                PendingReimportDeletionOutbox.hides(context, owner, it)
            }
        )
    }

    /**
     * 拉取单张卡片详情；成功后同步账户状态。
     */
    suspend fun fetchCardRemote(cardId: String): CardVoResponse {
        val readScope = accountStateSync?.beforeCardsFetch()
        // The single-card fetch does not apply the pending-deletion filter, so a hidden card can
        // still be returned here.
        val response = api.getCard(cardId, readScope?.token)
            .await()
        if (response.success) {
            // The single card is wrapped in a list so observe receives the same shape as it does
            // from the list fetches.
            accountStateSync?.observe(readScope, listOf(response.data))
        }
        return response
    }

    /**
     * 推送离线录音绑定请求；需要 AI 同意。
     *
     * 存在本机上传任务、待提交记录或未关联本地文件时，在 IO 上走上传流程绑定；
     * 否则直接调用绑定接口。
     */
    suspend fun offlineBindRemote(req: FileOfflineBindRequest): FileOfflineBindResponse {
        // Consent is checked up front and again inside Single.defer, so the request is also
        // rejected if consent is gone when the deferred call subscribes.
        if (!aiConsentAccepted()) throw AiConsentRequiredException()
        // With no upload context, the upload checks are skipped and the request goes straight to
        // api.offlineBind with whatever request bindWithTranscribeLanguage supplies.
        val context = uploadContext ?: return bindWithTranscribeLanguage(req) { current ->
            Single.defer {
                if (!aiConsentAccepted()) {
                    Single.error(AiConsentRequiredException())
                } else {
                    api.offlineBind(current)
                }
            }
        }.await()
        // If capture returns null, error throws IllegalStateException before any bind is
        // attempted.
        val acquisition = OwnedAudioUpload.capture(context)
            ?: error("Original recording account unavailable")
        val uploader = AudioUploadManager.getInstance(context)
        // A task found by cardId is kept only if it belongs to the captured owner and its type is
        // PHONE or PHONE_OFFLINE; any other task counts as null.
        val task = uploader.getTaskByCardId(req.cardId)
            ?.takeIf {
                it.uploadOwner == acquisition.ownerFingerprint &&
                    it.uploadType in setOf("PHONE", "PHONE_OFFLINE")
            }
        val journaledSource = PendingPhoneCards.journal(context)
            .uploadSourceForCard(acquisition.ownerFingerprint, req.cardId)
        val legacyUnassociated = uploader
            .unassociatedLocalFileForCard(req.cardId, acquisition)
        // When no owned task, journal entry or unassociated local file exists, the bind uses the
        // same direct API path as the no-context case.
        if (task == null && journaledSource == null && legacyUnassociated == null) {
            return bindWithTranscribeLanguage(req) { current ->
                Single.defer {
                    if (!aiConsentAccepted()) {
                        Single.error(AiConsentRequiredException())
                    } else {
                        api.offlineBind(current)
                    }
                }
            }.await()
        }
        // Otherwise the upload-aware bind runs on Dispatchers.IO inside rxSingle, with the
        // captured owner and any matched task and file passed along.
        return bindWithTranscribeLanguage(req) { current ->
            rxSingle(Dispatchers.IO) {
                offlineBindRemoteTask(
                    uploader,
                    req,
                    acquisition,
                    task,
                    legacyUnassociated,
                    this@CardRepository,
                    current
                )
            }
        }.await()
    }

    /** 重新提交转写；需要 AI 同意。 */
    suspend fun resubmitTranscriptRemote(cardId: String, req: MessageCardRequest): CardVoResponse {
        // Only consent is checked here; the update call itself runs on the API's own scheduling.
        if (!aiConsentAccepted()) throw AiConsentRequiredException()
        return api.updateCard(cardId, req).await()
    }

    /**
     * 删除卡片：先删本地缓存，再删远端。
     *
     * 两步的失败都只记录日志，取消会继续抛出。
     */
    suspend fun deleteCard(cardId: String) {
        // The local delete runs first, and its failure is only logged, so the remote delete is
        // still attempted.
        try {
            withContext(Dispatchers.IO) { cardDao.deleteByCardId(cardId) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "deleteCard local failed: cardId=$cardId, err=$e")
        }
        try {
            // A remote failure is only logged; the caller gets no error, and the local row is
            // already gone.
            api.deleteCard(cardId).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "deleteCard remote failed: cardId=$cardId, err=$e")
        }
    }

    companion object {
        private const val TAG = "CardRepository"

        /**
         * Volatile makes the unsynchronized fast-path read see an instance that another thread has
         * fully published.
         */
        @Volatile
        private var INSTANCE: CardRepository? = null

        /**
         * Double-checked locking: only the first caller's context is used to build the instance,
         * and later contexts are ignored.
         */
        fun getInstance(context: Context): CardRepository {
            INSTANCE?.let { return it }
            return synchronized(this) {
                INSTANCE ?: let {
                    // The application context is stored instead of the caller's context, so the
                    // shared instance does not keep a short-lived context alive.
                    val appContext = context.applicationContext
                    val db = AppDatabase.getDatabase(appContext)
                    val heraDb = HeraLedgerDatabase.getInstance(appContext)
                    CardRepository(
                        db.cardEntityDao(),
                        heraDb.cardFileInfoEntityDao(),
                        ApiClient.apiService,
                        accountStateSync = AccountReadGuideSync.get(appContext),
                        uploadContext = appContext
                    ).also { INSTANCE = it }
                }
            }
        }
    }

}
