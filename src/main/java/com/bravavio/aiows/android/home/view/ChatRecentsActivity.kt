/*
 * Lists the chat sessions that ChatConversationRepository.loadActive returns, scoped to the
 * recording id extra when there is one. While the search input holds non-blank text, a list of
 * server hits takes the list's place. The adapters hold no copies: they read the activity's
 * sessions and hits lists, which the coroutines refill before notifying them. A pick from either
 * list and the new-chat button all finish with RESULT_OK, so the caller reads either
 * result_channel_id or result_new_chat. Each keystroke cancels the pending search and starts a new
 * one after SEARCH_DEBOUNCE_MS.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.databinding.ActivityChatRecentsBinding
import com.bravavio.aiows.android.databinding.ItemFigChatHistorySearchBinding
import com.bravavio.aiows.android.databinding.ItemFigChatRecentBinding
import com.bravavio.aiows.android.home.cache.ChatConversationRepository
import com.bravavio.aiows.android.home.cache.ConversationEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The chat sessions list opened from the chat screen: picking a session returns its channel id
 * ("result_channel_id"), the new-chat button returns "result_new_chat". The search button (or the
 * search field) opens the search: typed text finds past chats on the server
 * ([ChatConversationRepository.search], within the recording when one is given), and picking a hit
 * returns its channel id like a pick from the list.
 */
class ChatRecentsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatRecentsBinding
    /**
     * Backing list of RecentsAdapter, filled once by the load in onCreate.
     */
    private val sessions = ArrayList<ConversationEntity>()
    /**
     * Backing list of SearchAdapter. Each completed search replaces it; blank text leaves it as it
     * was.
     */
    private val hits = ArrayList<ChatConversationRepository.SearchHit>()
    /**
     * The debounced search in flight. search cancels it before doing anything else.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatRecentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // May be null, and then no row shows the active icon.
        val currentId = intent.getStringExtra(EXTRA_CURRENT_ID)
        binding.recentsBackButton.setOnClickListener { finish() }
        binding.recentsNewChatButton.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("result_new_chat", true))
            finish()
        }
        // Shared by both adapters, so a search hit and a list row return the same extra.
        val pick = { channelId: String ->
            setResult(RESULT_OK, Intent().putExtra("result_channel_id", channelId))
            finish()
        }
        binding.recentsList.layoutManager = LinearLayoutManager(this)
        binding.recentsList.adapter = RecentsAdapter(currentId, pick)
        binding.recentsSearchResults.layoutManager = LinearLayoutManager(this)
        binding.recentsSearchResults.adapter = SearchAdapter(pick)
        // The button and the field both reveal the input. The list only gives way once non-blank
        // text is typed.
        binding.recentsSearchButton.setOnClickListener { openSearch() }
        binding.recentsSearchField.setOnClickListener { openSearch() }
        binding.recentsSearchClear.setOnClickListener { binding.recentsSearchInput.setText("") }
        // The Editable may be null; it is read as an empty string, which counts as not searching.
        binding.recentsSearchInput.doAfterTextChanged { search(it?.toString().orEmpty()) }
        // Until this load finishes the list is empty. The empty hint keeps its layout visibility
        // until then, unless a search changes it first.
        lifecycleScope.launch {
            val list = ChatConversationRepository.getInstance(this@ChatRecentsActivity)
                .loadActive(cardId = intent.getStringExtra(EXTRA_RECORDING_ID))
            sessions.clear()
            sessions.addAll(list.items)
            binding.recentsList.adapter?.notifyDataSetChanged()
            // After the load, the hint means there are no sessions.
            binding.recentsEmptyHint.visibility = if (sessions.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun openSearch() {
        binding.recentsSearchHint.visibility = View.GONE
        binding.recentsSearchInput.visibility = View.VISIBLE
        binding.recentsSearchInput.requestFocus()
    }

    /** Blank text shows the sessions list again; other text shows the server's hits for it. */
    private fun search(text: String) {
        searchJob?.cancel()
        // Clear follows isEmpty while searching follows isNotBlank. Text of only spaces therefore
        // shows the clear button but keeps the sessions list.
        val searching = text.isNotBlank()
        binding.recentsSearchClear.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        binding.recentsList.visibility = if (searching) View.GONE else View.VISIBLE
        binding.recentsSearchResults.visibility = if (searching) View.VISIBLE else View.GONE
        // Without a search the hint reflects the sessions; during a search it is hidden until the
        // hits arrive.
        binding.recentsEmptyHint.visibility = if (!searching && sessions.isEmpty()) View.VISIBLE else View.GONE
        // Blank text stops here without a request, and the old hits stay behind the hidden results
        // list.
        if (!searching) return
        searchJob = lifecycleScope.launch {
            // A later keystroke within this delay cancels this job before the request is sent.
            delay(SEARCH_DEBOUNCE_MS)
            val result = ChatConversationRepository.getInstance(this@ChatRecentsActivity)
                .search(text, cardId = intent.getStringExtra(EXTRA_RECORDING_ID))
            hits.clear()
            hits.addAll(result.hits)
            binding.recentsSearchResults.adapter?.notifyDataSetChanged()
            // During a search the same hint means no hits for the text.
            binding.recentsEmptyHint.visibility = if (hits.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private inner class SearchAdapter(
        private val onPick: (String) -> Unit,
    ) : RecyclerView.Adapter<SearchAdapter.Holder>() {

        inner class Holder(val item: ItemFigChatHistorySearchBinding) : RecyclerView.ViewHolder(item.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemFigChatHistorySearchBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = hits.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Each hit wraps a session whose title, snippet and source may be null; nulls show as
            // empty text.
            val session = hits[position].session
            holder.item.searchItemTitle.text = session.title.orEmpty()
            holder.item.searchItemSnippet.text = session.snippet.orEmpty()
            // A missing or blank snippet hides its line instead of leaving an empty row.
            holder.item.searchItemSnippet.visibility = if (session.snippet.isNullOrBlank()) View.GONE else View.VISIBLE
            holder.item.searchItemMeta.text = session.source?.cardTitle.orEmpty()
            // The recording's title is shown only for hits tied to a recording that has a
            // non-blank title.
            holder.item.searchItemMeta.visibility = if (session.source?.cardTitle.isNullOrBlank()) View.GONE else View.VISIBLE
            holder.item.root.setOnClickListener { onPick(session.channelId) }
        }
    }

    private inner class RecentsAdapter(
        private val currentId: String?,
        private val onPick: (String) -> Unit,
    ) : RecyclerView.Adapter<RecentsAdapter.Holder>() {

        inner class Holder(val item: ItemFigChatRecentBinding) : RecyclerView.ViewHolder(item.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemFigChatRecentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = sessions.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val session = sessions[position]
            holder.item.recentItemTitle.text = session.title
            // getRelativeTimeSpanString reads updatedAt as epoch milliseconds and renders it
            // relative to now.
            holder.item.recentItemDate.text = DateUtils.getRelativeTimeSpanString(session.updatedAt)
            holder.item.recentItemSource.text = session.cardTitle.orEmpty()
            // The source line is hidden when the session has no recording title.
            holder.item.recentItemSource.visibility = if (session.cardTitle.isNullOrBlank()) View.GONE else View.VISIBLE
            // Compares the session's channel id with the current id, so a null current id marks no
            // row.
            holder.item.recentItemActiveIcon.visibility = if (session.channelId == currentId) View.VISIBLE else View.GONE
            holder.item.root.setOnClickListener { onPick(session.channelId) }
        }
    }

    companion object {
        private const val SEARCH_DEBOUNCE_MS = 300L
        private const val EXTRA_CURRENT_ID = "extra_current_conversation_id"
        private const val EXTRA_RECORDING_ID = "extra_recording_id"

        /**
         * The current conversation id and the recording id may both be null; a null recording id
         * leaves the load and the search unscoped.
         */
        fun intent(context: Context, currentConversationId: String?, recordingId: String?): Intent =
            Intent(context, ChatRecentsActivity::class.java)
                .putExtra(EXTRA_CURRENT_ID, currentConversationId)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
    }
}
