package com.bravavio.aiows.android.home.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.databinding.ActivityChatRecentsBinding
import com.bravavio.aiows.android.databinding.ItemFigChatRecentBinding
import com.bravavio.aiows.android.home.cache.ChatConversationRepository
import com.bravavio.aiows.android.home.cache.ConversationEntity
import kotlinx.coroutines.launch

/**
 * The chat sessions list opened from the chat screen: picking a session returns its channel id
 * ("result_channel_id"), the new-chat button returns "result_new_chat".
 */
class ChatRecentsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatRecentsBinding
    private val sessions = ArrayList<ConversationEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatRecentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val currentId = intent.getStringExtra(EXTRA_CURRENT_ID)
        binding.recentsBackButton.setOnClickListener { finish() }
        binding.recentsNewChatButton.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("result_new_chat", true))
            finish()
        }
        binding.recentsList.layoutManager = LinearLayoutManager(this)
        binding.recentsList.adapter = RecentsAdapter(currentId) { channelId ->
            setResult(RESULT_OK, Intent().putExtra("result_channel_id", channelId))
            finish()
        }
        lifecycleScope.launch {
            val list = ChatConversationRepository.getInstance(this@ChatRecentsActivity)
                .loadActive(cardId = intent.getStringExtra(EXTRA_RECORDING_ID))
            sessions.clear()
            sessions.addAll(list.items)
            binding.recentsList.adapter?.notifyDataSetChanged()
            binding.recentsEmptyHint.visibility = if (sessions.isEmpty()) View.VISIBLE else View.GONE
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
            holder.item.recentItemDate.text = DateUtils.getRelativeTimeSpanString(session.updatedAt)
            holder.item.recentItemSource.text = session.cardTitle.orEmpty()
            holder.item.recentItemSource.visibility = if (session.cardTitle.isNullOrBlank()) View.GONE else View.VISIBLE
            holder.item.recentItemActiveIcon.visibility = if (session.channelId == currentId) View.VISIBLE else View.GONE
            holder.item.root.setOnClickListener { onPick(session.channelId) }
        }
    }

    companion object {
        private const val EXTRA_CURRENT_ID = "extra_current_conversation_id"
        private const val EXTRA_RECORDING_ID = "extra_recording_id"

        fun intent(context: Context, currentConversationId: String?, recordingId: String?): Intent =
            Intent(context, ChatRecentsActivity::class.java)
                .putExtra(EXTRA_CURRENT_ID, currentConversationId)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
    }
}
