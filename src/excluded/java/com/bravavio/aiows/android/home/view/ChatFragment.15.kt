package com.bravavio.aiows.android.home.view

import android.util.Log
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.ChatMessage
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.home.util.ChatMessageMapper
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import com.bravavio.aiows.android.trans.CardDetailCache
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 聊天界面Fragment
 */
class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    companion object {
        fun newInstance(): ChatFragment {
            return ChatFragment()
        }

        /** 翻页回调仍有效：调用方仍活跃且 historyWindowGeneration 未变。 */
        private inline fun fetchMoreHistoryOnceIsCurrent(
            isActive: () -> Boolean,
            generationAtStart: Long,
            fragment: ChatFragment
        ): Boolean = isActive() && generationAtStart == fragment.historyWindowGeneration
    }

    private lateinit var viewModel: ChatViewModel

    /**
     * 历史消息窗口代：回调捕获的代与当前值不一致时，说明请求属于旧的历史窗口。
     */
    private var historyWindowGeneration: Long = 0

    /**
     * 为搜索把历史消息逐页加载完。
     * 全部加载完返回 true；某页加载失败或达到页数上限返回 false。
     */
    private suspend fun loadAllHistoryForSearch(): Boolean {
        var pages = 0
        // A null cursor also stops paging, so search can end early even when isNoMoreData is still
        // false.
        while (!viewModel.isNoMoreData && viewModel.currentCursor != null) {
            // Caps the loop at 50 fetched pages so a never-ending cursor cannot keep search
            // loading forever; false tells the caller results cover only the loaded part.
            if (pages >= 50) {
                Log.w("ChatFragment", "loadAllHistoryForSearch: 触到 50 页上限，搜索范围按已加载部分算")
                return false
            }
            if (!fetchMoreHistoryOnce(false)) {
                return false
            }
            pages++
        }
        return true
    }

    private fun hasMoreHistory(): Boolean {
        // Guards against calls before viewModel is assigned, when reading it would throw.
        return this::viewModel.isInitialized &&
            !viewModel.isNoMoreData &&
            viewModel.currentCursor != null
    }

    /**
     * 查询消息中引用的卡片详情：先读本地缓存，缺失的再从仓库拉取（整体 15s 超时），
     * 拉到的结果写回缓存。
     */
    suspend fun queryReadCardDetails(messageList: List<ChatMessage>?): Map<String, CardVo> {
        // Ids are collected into a set, so a card cited by several messages is looked up once;
        // null messageList gives an empty map.
        val cardIds = messageList
            ?.mapNotNull { message -> ChatMessageMapper.parseToolUsePayload(message.content.text)?.cardId }
            ?.toSet()
            ?: emptySet()
        if (cardIds.isEmpty()) return emptyMap()
        // A detached fragment has no context, so nothing can be read or cached.
        val appContext = context?.applicationContext ?: return emptyMap()

        val result = LinkedHashMap<String, CardVo>()
        val missing = ArrayList<String>()
        for (id in cardIds) {
            val cached = CardDetailCache.load(appContext, id)
            if (cached != null) {
                result[id] = cached
            } else {
                missing.add(id)
            }
        }
        if (missing.isEmpty()) return result

        val repository = CardRepository.getInstance(appContext)
        // The 15s limit covers all missing ids together, fetched one after another; on timeout
        // every partial result is dropped and only cached cards are returned.
        val fetched = withTimeoutOrNull(15000L) {
            missing.map { id -> id to repository.getCardById(id) }
        } ?: run {
            Log.w("ChatFragment", "queryReadCardDetails overall 15s timeout \u2014 return cached only")
            emptyList()
        }

        // Ids the repository returned null for are left out of the result, not mapped to null.
        val fetchedCards = fetched
            .mapNotNull { (id, card) -> card?.let { id to it } }
            .toMap()
        if (fetchedCards.isNotEmpty()) {
            for (card in fetchedCards.values) {
                CardDetailCache.save(appContext, card)
            }
        }
        result.putAll(fetchedCards)
        return result
    }

}
