package com.bravavio.aiows.android.home.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.google.android.material.button.MaterialButton
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.apapter.SpaceItemDecoration
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.Citation
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.DateTimeUtils
import com.bravavio.aiows.android.common.utils.copyTextToClipboard
import com.bravavio.aiows.android.common.utils.dpToPx
import com.bravavio.aiows.android.common.utils.SearchHighlighter
import com.bravavio.aiows.android.common.view.OvalOutLineProvider
import com.bravavio.aiows.android.home.aichat.AiContentReporter
import com.bravavio.aiows.android.home.aichat.AiMessageFeedback
import com.bravavio.aiows.android.home.aichat.AiReplyRenderer
import com.bravavio.aiows.android.home.aichat.ChatTerminationReason
import com.bravavio.aiows.android.home.aichat.ClarificationChoice
import com.bravavio.aiows.android.home.aichat.localizedText
import com.bravavio.aiows.android.subscription.QuotaUpsellPolicy

import io.noties.markwon.Markwon
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.html.HtmlPlugin

import kotlin.ranges.IntRange

class ConversationAdapter(
    private val messages: MutableList<Message>,
    val context: Context,
    val actionAdapter: ITaskAdapter?
) :
    RecyclerView.Adapter<ViewHolder>() {

    /**
     * View type ids are shared by getItemViewType and onCreateViewHolder. Each must be distinct,
     * because the id chosen for a message decides which holder is inflated and which cast
     * onBindViewHolder applies.
     */
    companion object {
        const val TYPE_TEXT = 2
        const val TYPE_SEND_AUDIO = 1
        const val TYPE_SEND_TEXT = 0
        const val TYPE_NOTE = 3
        const val TYPE_TODO = 4
        const val TYPE_WAIT = 7
        const val TYPE_LOADING_MORE = 8
        const val TYPE_NO_MORE_DATA = -1
    }

    /**
     * Set while the no-more-data row is shown, so addNoMoreDataItemHeaderView cannot add a second
     * one. removeNoMoreDataItemHeaderView resets it whether or not it finds a row.
     */
    var noMoreDataShowStatus: Boolean = false

    /**
     * One outline provider instance is shared by every holder's avatar image and created on first
     * bind.
     */
    private val mOvalOutLineProvider: OvalOutLineProvider by lazy {
        OvalOutLineProvider()
    }

    /**
     * Full Markwon with HTML and table support, used for note cards and finished AI replies. It is
     * built lazily and reused by every holder.
     */
    private val mMarkwon by lazy {
        Markwon.builder(context)
            .usePlugin(HtmlPlugin.create())
            .usePlugin(TablePlugin.create(context))
            .build()
    }

    /**
     * streaming 态下使用的 Markwon 实例。
     *
     * 与 [mMarkwon] 的区别：去掉 TablePlugin —— streaming 中段文本可能只有半张表格，
     * 表格 token 在此阶段按普通文字输出；streaming 结束后由 [mMarkwon]
     * 的完整解析路径（含 TablePlugin）处理最终文本。
     */
    private val mStreamingMarkwon: Markwon by lazy {
        Markwon.builder(context)
            .usePlugin(HtmlPlugin.create())
            .build()
    }

    /**
     * Exposes the same lazily built instances the adapter binds with, so outside callers render
     * with identical plugins.
     */
    val markwon: Markwon
        get() = mMarkwon

    internal val streamingMarkwon: Markwon
        get() = mStreamingMarkwon

    /** 历史页首部失败重试回调；存在即分页处于失败态。 */
    private var historyPageRetry: (() -> Unit)? = null
    /**
     * String resource shown in the retry row. showHistoryPageFailure replaces it, and
     * hideLoadingMore does not reset it.
     */
    private var historyPageFailureText: Int = R.string.home_page_retry
    /**
     * Main-thread handler for the delayed removal of the no-more-data row. All its callbacks are
     * dropped by addNoMoreDataItemHeaderView, clearPendingCallbacks and detachment.
     */
    private var mHandler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Invoked after the structural changes made by the helpers below, and by removeWaitStateView
     * even when it removed nothing. It is not invoked when a helper only calls notifyItemChanged.
     */
    var onMessagesMutated: () -> Unit = {}

    /**
     * These callback properties are read in onBindViewHolder and captured into listeners there, so
     * reassigning one only reaches rows bound afterwards.
     */
    var onCitationClick: (Citation?) -> Unit = {}

    /** 「引用的 N 个来源」pill 点击回调。 */
    var onCitedPillClick: (List<Citation>) -> Unit = {}

    /** AI 气泡点赞/点踩回调。 */
    var onFeedbackClick: (Message.TextMessage, AiMessageFeedback) -> Unit = { _, _ -> }

    /** AI 气泡分享回调。 */
    var onShareClick: (Message.TextMessage) -> Unit = {}

    /** AI 气泡重新生成回调。 */
    var onRegenerateClick: (Message.TextMessage) -> Unit = {}

    /** 发送失败提示上的重试回调，参数为原 clientMessageId。 */
    var onRetrySend: (clientMessageId: String) -> Unit = {}

    /**
     * Receives the message, the chosen clarification option and the localized label shown on that
     * option's button.
     */
    var onClarificationChoiceClick: (Message.TextMessage, ClarificationChoice, String) -> Unit =
        { _, _, _ -> }
    /**
     * The quota upsell link appears only when this is non-null and quotaUpsellAction is not
     * HIDDEN. Both are read at bind time, so changing them needs a rebind of the affected rows.
     */
    var onQuotaUpsellClick: (() -> Unit)? = null
    var quotaUpsellAction: QuotaUpsellPolicy.Action = QuotaUpsellPolicy.Action.HIDDEN

    /** Search hit ranges keyed by adapter position. */
    private var searchHits: Map<Int, List<IntRange>> = emptyMap()
    /**
     * -1 means there is no current hit. setSearchState only notifies non-negative positions below
     * itemCount.
     */
    private var currentHitPosition: Int = -1
    private var currentHitRange: IntRange? = null

    /** Refresh highlight state; only the items whose hits changed get rebound. */
    fun setSearchState(
        hits: Map<Int, List<IntRange>>,
        currentPos: Int,
        currentRange: IntRange?,
    ) {
        // Compare per-item so only changed positions are rebound.
        val changedPositions = HashSet<Int>()
        // The union of old and new keys catches hits that appeared, vanished or changed. For
        // example, old {3=[0..2]} and new {3=[0..2], 5=[1..4]} mark only 5, since position 3's
        // list is equal.
        for (pos in (searchHits.keys + hits.keys)) {
            if (searchHits[pos] != hits[pos]) changedPositions.add(pos)
        }
        // Make sure old current position also repaints even when its hit list is unchanged.
        if (currentHitPosition != currentPos || currentHitRange != currentRange) {
            // When the current hit moves, both the old and the new positions repaint. Continuing
            // the example, a move from 3 to 5 adds 3 and 5, so row 3 drops its current-hit colour.
            if (currentHitPosition >= 0) changedPositions.add(currentHitPosition)
            if (currentPos >= 0) changedPositions.add(currentPos)
        }
        // The new state is stored before notifying, so the rebinds that follow read the new hits.
        searchHits = hits
        currentHitPosition = currentPos
        currentHitRange = currentRange
        for (pos in changedPositions) {
            // Keys may refer to items that have since been removed, so out-of-range positions are
            // skipped rather than notified.
            if (pos in 0 until itemCount) notifyItemChanged(pos)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Any Message subtype not listed here throws. A new subtype needs a case here, a view type
        // constant and a branch in onCreateViewHolder.
        return when (messages[position]) {
            is Message.SendAudioMessage -> TYPE_SEND_AUDIO
            is Message.SendTextMessage -> TYPE_SEND_TEXT
            is Message.TextMessage -> TYPE_TEXT
            is Message.NoteCard -> TYPE_NOTE
            is Message.TodoCard -> TYPE_TODO
            is Message.NoMoreDataMessage -> TYPE_NO_MORE_DATA
            is Message.WaitState -> TYPE_WAIT
            is Message.LoadingMore -> TYPE_LOADING_MORE
            else -> throw IllegalArgumentException("Invalid message type: ${messages[position].javaClass}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_SEND_AUDIO -> SendAudioMessageViewHolder(
                inflater.inflate(
                    R.layout.send_audio_item_layout,
                    parent,
                    false
                )
            )
            TYPE_SEND_TEXT -> SendTextMessageViewHolder(
                inflater.inflate(
                    R.layout.send_text_item_layout,
                    parent,
                    false
                )
            )
            TYPE_TEXT -> TextMessageViewHolder(
                inflater.inflate(
                    R.layout.text_item_layout,
                    parent,
                    false
                )
            )
            TYPE_NOTE -> NoteCardViewHolder(
                inflater.inflate(
                    R.layout.note_card_layout,
                    parent,
                    false
                )
            )
            TYPE_TODO -> TodoCardViewHolder(
                inflater.inflate(
                    R.layout.todo_card_layout,
                    parent,
                    false
                ), actionAdapter
            )

            TYPE_NO_MORE_DATA -> {
                NoMoreDataMessageViewHolder(
                    inflater.inflate(
                        R.layout.item_empty,
                        parent,
                        false
                    )
                )
            }

            TYPE_WAIT -> {
                WaitMessageViewHolder(inflater.inflate(R.layout.wait_item_layout, parent, false))
            }

            TYPE_LOADING_MORE -> {
                LoadingMoreViewHolder(inflater.inflate(R.layout.item_loading_more, parent, false))
            }

            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]
        // Search hits are opt-in (null → no overlay), driven via setSearchState.
        val hits = searchHits[position]
        // current is non-null only on the row holding the current hit, so only that row gets the
        // current-hit colour.
        val current = if (position == currentHitPosition) currentHitRange else null
        // Each branch casts the message to the type that getItemViewType paired with this holder,
        // so the two mappings must stay in step.
        when (holder) {
            is SendAudioMessageViewHolder -> holder.bind(message as Message.SendAudioMessage)
            is SendTextMessageViewHolder -> holder.bind(message as Message.SendTextMessage, hits, current)
            is TextMessageViewHolder -> {
                holder.bind(
                    message as Message.TextMessage,
                    mMarkwon,
                    mStreamingMarkwon,
                    onCitationClick,
                    onCitedPillClick,
                    onFeedbackClick,
                    onShareClick,
                    onRegenerateClick,
                    onClarificationChoiceClick,
                    hits,
                    current,
                    quotaUpsellAction,
                    onQuotaUpsellClick,
                )
                // The retry button and avatar outline are set on every bind because holders are
                // reused across messages.
                holder.bindSendRetry(message, onRetrySend)
                holder.setOvalImageView(mOvalOutLineProvider)
            }
            is NoteCardViewHolder -> {
                holder.bind(message as Message.NoteCard, mMarkwon)
                holder.setOvalImageView(mOvalOutLineProvider)
            }
            is TodoCardViewHolder -> {
                holder.bind(message as Message.TodoCard, position)
                holder.setOvalImageView(mOvalOutLineProvider)
            }

            is WaitMessageViewHolder -> {
                holder.setOvalImageView(mOvalOutLineProvider)
            }

            is NoMoreDataMessageViewHolder -> {
                holder.bind(message as Message.NoMoreDataMessage)
            }

            is LoadingMoreViewHolder -> {
                // The loading row's root is a FrameLayout whose child is rebuilt on each bind. It
                // shows a retry text when historyPageRetry is set and a spinner otherwise.
                val container = holder.itemView as FrameLayout
                container.removeAllViews()
                val retry = historyPageRetry
                val content = if (retry != null) {
                    TextView(context).apply {
                        setText(historyPageFailureText)
                        gravity = Gravity.CENTER
                        textSize = 14f
                        minHeight = (48 * resources.displayMetrics.density).toInt()
                        val padding = (8 * resources.displayMetrics.density).toInt()
                        setPadding(padding, padding, padding, padding)
                        setTextColor(ContextCompat.getColor(context, R.color.wave_color))
                        // Reads historyPageRetry at click time instead of the retry captured
                        // above. A click on a row drawn before hideLoadingMore or showLoadingMore
                        // cleared the retry therefore does nothing.
                        setOnClickListener { historyPageRetry?.invoke() }
                        tag = "chat.history.retry-page"
                    }
                } else {
                    ProgressBar(context)
                }
                // The retry text spans the width with wrapped height, while the spinner is a 24 dp
                // square. At density 2.0 the spinner is 48 x 48 px and the retry row's minimum
                // height is 96 px.
                val contentSize = if (retry != null) {
                    FrameLayout.LayoutParams.MATCH_PARENT
                } else {
                    (24 * context.resources.displayMetrics.density).toInt()
                }
                container.addView(
                    content,
                    FrameLayout.LayoutParams(
                        contentSize,
                        if (retry != null) {
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        } else {
                            contentSize
                        },
                        Gravity.CENTER,
                    ),
                )
            }
        }
    }

    override fun getItemCount(): Int = messages.size

    class SendAudioMessageViewHolder(itemView: View) : ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.textview)
        private val timeTextView: TextView = itemView.findViewById(R.id.play_time)

        fun bind(textMessage: Message.SendAudioMessage) {
            textView.text = textMessage.text
            timeTextView.text = DateTimeUtils.formatMilliseconds(textMessage.time)
        }
    }

    class SendTextMessageViewHolder(itemView: View) : ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.textview)
        private val regeneratedLabel: TextView = itemView.findViewById(R.id.chat_regenerated_label)
        /**
         * Click feedback is attached once when the holder is created, not on each bind.
         */
        private val chatCopyBtn = itemView.findViewById<ImageView>(R.id.chat_copy_btn).apply {
            ClickEffectUtils.playClickEffect(this)
        }
        /**
         * Highlight colours are resolved once per holder from the item view's context.
         */
        private val hitColorCurrent =
            ContextCompat.getColor(itemView.context, R.color.fig_transcript_search_hit_current)
        private val hitColorOther =
            ContextCompat.getColor(itemView.context, R.color.fig_transcript_search_hit_other)
        private val hitTextColor =
            ContextCompat.getColor(itemView.context, R.color.fig_chat_search_user_hit_text)

        fun bind(
            textMessage: Message.SendTextMessage,
            hits: List<IntRange>? = null,
            currentHit: IntRange? = null,
        ) {
            // A clientMessageId starting with "regen_" shows only the regenerated label and hides
            // the text and copy button. A null id counts as not regenerated.
            val isRegenerated = textMessage.clientMessageId?.startsWith("regen_") == true
            regeneratedLabel.isVisible = isRegenerated
            textView.isGone = isRegenerated
            chatCopyBtn.isGone = isRegenerated
            // Null text becomes empty so highlighting still runs. The copy action below skips null
            // text instead of copying an empty string.
            val raw = textMessage.text.orEmpty()
            textView.text = SearchHighlighter.apply(
                raw, hits, currentHit,
                hitColorCurrent, hitColorOther, hitTextColor,
            )
            chatCopyBtn.setOnClickListener {
                textMessage.text?.let {
                    itemView.context.copyTextToClipboard(it)
                }
            }
        }
    }

    class NoteCardViewHolder(itemView: View) : ViewHolder(itemView) {
        private val noteTitle: TextView = itemView.findViewById(R.id.note_title)
        private val noteContent: TextView = itemView.findViewById(R.id.note_content)
        private val imageView: ImageView = itemView.findViewById(R.id.leftImg)
        private val chatCopyBtn = itemView.findViewById<ImageView>(R.id.chat_copy_btn).apply {
            ClickEffectUtils.playClickEffect(this)
        }

        fun bind(noteCard: Message.NoteCard, markwon: Markwon) {
            noteTitle.text = noteCard.title
            // Note content is parsed with the full Markwon, tables included. The copy button
            // copies the raw content string, not the rendered text.
            markwon.setMarkdown(noteContent, noteCard.content ?: "")
            chatCopyBtn.setOnClickListener {
                noteCard.content?.let {
                    itemView.context.copyTextToClipboard(it)
                }
            }
        }

        fun setOvalImageView(viewOutlineProvider: ViewOutlineProvider) {
            imageView.outlineProvider = viewOutlineProvider
            imageView.clipToOutline = true
        }
    }

    class TodoCardViewHolder(itemView: View, private val actionAdapter: ITaskAdapter?) :
        ViewHolder(itemView) {
        private val todoTitle: TextView = itemView.findViewById(R.id.todo_title)
        private val todoDetails: TextView = itemView.findViewById(R.id.todo_details)
        private val imageView: ImageView = itemView.findViewById(R.id.leftImg)
        private val subTaskRecyclerView: RecyclerView =
            itemView.findViewById(R.id.sub_task_recycler_view)
        private val subTaskAdapter: SubTaskAdapter = SubTaskAdapter(actionAdapter)
        private val chatCopyBtn = itemView.findViewById<ImageView>(R.id.chat_copy_btn).apply {
            ClickEffectUtils.playClickEffect(this)
        }

        /**
         * The spacing decoration is added once here, since adding it in bind would stack another
         * decoration on every rebind.
         */
        init {
            subTaskRecyclerView.addItemDecoration(
                SpaceItemDecoration(
                    12.dpToPx(subTaskRecyclerView.context),
                    12.dpToPx(subTaskRecyclerView.context)
                )
            )
        }

        fun bind(todoCard: Message.TodoCard, position: Int) {
            todoTitle.text = todoCard.title
            todoDetails.text = todoCard.details
            // A new LinearLayoutManager and the same SubTaskAdapter are attached on every bind.
            // parentPosition is updated before the list is submitted.
            subTaskRecyclerView.layoutManager = LinearLayoutManager(itemView.context)
            Log.e("ChatFragment", "TodoCardViewHolder--setPosition: $position")
            subTaskAdapter.parentPosition = position
            subTaskRecyclerView.adapter = subTaskAdapter
            itemView.setOnClickListener {
                actionAdapter?.onTodoCardClick()
            }
            // Submits each item's copy() rather than the message's own item objects. A null items
            // list is passed on as null.
            subTaskAdapter.submitList(todoCard.items?.map { it.copy() })
            chatCopyBtn.setOnClickListener {
                todoCard.items?.let {
                    // Copies one line per sub-task, so items "a", "b" and "c" give "a\nb\nc".
                    itemView.context.copyTextToClipboard(it.joinToString(separator = "\n") { item -> item.text.toString() })
                }
            }

        }

        fun setOvalImageView(viewOutlineProvider: ViewOutlineProvider) {
            imageView.outlineProvider = viewOutlineProvider
            imageView.clipToOutline = true
        }
    }


    class WaitMessageViewHolder(itemView: View) : ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.textview)
        private val imageView: ImageView = itemView.findViewById(R.id.leftImg)

        fun setOvalImageView(viewOutlineProvider: ViewOutlineProvider) {
            imageView.outlineProvider = viewOutlineProvider
            imageView.clipToOutline = true
        }

        fun bind(textMessage: Message.TextMessage, markwon: Markwon) {
        }
    }

    class NoMoreDataMessageViewHolder(itemView: View) : ViewHolder(itemView) {
        fun bind(textMessage: Message.NoMoreDataMessage) {
        }
    }

    /**
     * Has no fields of its own; onBindViewHolder fills its FrameLayout directly.
     */
    class LoadingMoreViewHolder(itemView: View) : ViewHolder(itemView)

    class TextMessageViewHolder(itemView: View) : ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.textview)
        private val imageView: ImageView = itemView.findViewById(R.id.leftImg)
        private val chatCopyBtn = itemView.findViewById<ImageView>(R.id.chat_copy_btn).apply {
            ClickEffectUtils.playClickEffect(this)
        }
        /**
         * Click feedback on the action bar controls is set once at creation. Their visibility and
         * listeners are reset in bindActionBar on every bind.
         */
        private val actionBar: View = itemView.findViewById(R.id.aiActionBar)
        private val likeBtn: ImageView = itemView.findViewById<ImageView>(R.id.chat_like_btn).apply { ClickEffectUtils.playClickEffect(this) }
        private val dislikeBtn: ImageView = itemView.findViewById<ImageView>(R.id.chat_dislike_btn).apply { ClickEffectUtils.playClickEffect(this) }
        private val shareBtn: ImageView = itemView.findViewById<ImageView>(R.id.chat_share_btn).apply { ClickEffectUtils.playClickEffect(this) }
        private val regenerateBtn: ImageView = itemView.findViewById<ImageView>(R.id.chat_regenerate_btn).apply { ClickEffectUtils.playClickEffect(this) }
        private val moreBtn: ImageView = itemView.findViewById<ImageView>(R.id.chat_more_btn).apply { ClickEffectUtils.playClickEffect(this) }
        private val webSources: TextView = itemView.findViewById(R.id.aiWebSources)
        private val citedPill: View = itemView.findViewById(R.id.aiCitedPill)
        private val citedPillText: TextView = itemView.findViewById(R.id.aiCitedPillText)
        private val taskStatusLabel: TextView = itemView.findViewById(R.id.aiTaskStatus)
        private val quotaUpsell: TextView = itemView.findViewById(R.id.aiQuotaUpsell)
        private val clarificationChoices: LinearLayout =
            itemView.findViewById(R.id.aiClarificationChoices)
        // 与 SendTextMessageViewHolder 同一组 resource.
        private val hitColorCurrent =
            ContextCompat.getColor(itemView.context, R.color.fig_transcript_search_hit_current)
        private val hitColorOther =
            ContextCompat.getColor(itemView.context, R.color.fig_transcript_search_hit_other)

        init {
            // 使正文中的链接 / 引用可点击
            textView.movementMethod = LinkMovementMethod.getInstance()
        }

        fun setOvalImageView(viewOutlineProvider: ViewOutlineProvider) {
            imageView.outlineProvider = viewOutlineProvider
            imageView.clipToOutline = true
        }

        /**
         * 绑定 AI 气泡下方的操作按钮条。
         * - streaming 中或本地提示时整条隐藏
         * - 已反馈 → like/dislike 填充态,再次点击取消 (toggle)
         */
        private fun bindActionBar(
            msg: Message.TextMessage,
            onFeedbackClick: (Message.TextMessage, AiMessageFeedback) -> Unit,
            onShareClick: (Message.TextMessage) -> Unit,
            onRegenerateClick: (Message.TextMessage) -> Unit,
        ) {
            // Streaming replies and local notices get no action bar and no long-press menu.
            // Passing null clears listeners that a recycled holder may still carry.
            if (msg.isStreaming || msg.isLocalNotice) {
                actionBar.visibility = View.GONE
                bindLongPressMenu(null, onShareClick)
                return
            }
            actionBar.visibility = View.VISIBLE
            bindLongPressMenu(msg, onShareClick)
            val feedback = msg.feedback
            val isLike = feedback == AiMessageFeedback.LIKE
            val isDislike = feedback == AiMessageFeedback.DISLIKE
            likeBtn.visibility = View.VISIBLE
            dislikeBtn.visibility = View.VISIBLE
            likeBtn.setImageResource(
                if (isLike) R.drawable.ic_ai_msg_like_active else R.drawable.ic_ai_msg_like
            )
            dislikeBtn.setImageResource(
                if (isDislike) R.drawable.ic_ai_msg_dislike_active else R.drawable.ic_ai_msg_dislike
            )
            // The share button stays hidden, so sharing is reached only through the more menu and
            // the long-press menu.
            shareBtn.visibility = View.GONE
            regenerateBtn.visibility = if (msg.isStreaming) View.GONE else View.VISIBLE
            moreBtn.visibility = View.VISIBLE
            // Each button sends the bound feedback toggled against its own value. The listener
            // captures msg and feedback from this bind, so it acts on that state until the row is
            // rebound.
            likeBtn.setOnClickListener { onFeedbackClick(msg, feedback.toggle(AiMessageFeedback.LIKE)) }
            likeBtn.isClickable = true
            dislikeBtn.setOnClickListener { onFeedbackClick(msg, feedback.toggle(AiMessageFeedback.DISLIKE)) }
            dislikeBtn.isClickable = true
            shareBtn.setOnClickListener { onShareClick(msg) }
            regenerateBtn.setOnClickListener { onRegenerateClick(msg) }
            moreBtn.setOnClickListener { showMoreMenu(msg, onShareClick) }
            // Copies what AiReplyRenderer.extractPlainTextForCopy returns for the localized reply,
            // not the raw message text.
            chatCopyBtn.setOnClickListener {
                itemView.context.copyTextToClipboard(
                    AiReplyRenderer.extractPlainTextForCopy(msg.localizedText(itemView.context)),
                )
            }
        }

        private fun bindTaskStatus(msg: Message.TextMessage) {
            // No task label is shown while streaming or when a record task status or termination
            // reason is present. Otherwise the label comes from taskStatus, if it has one.
            val labelRes = if (
                msg.isStreaming ||
                msg.recordTaskStatus != null ||
                msg.terminationReason != null
            ) {
                null
            } else {
                msg.taskStatus?.labelRes
            }
            // The text is cleared as well as hidden, so a reused holder never keeps a stale label.
            taskStatusLabel.text = labelRes?.let { itemView.context.getString(it) }.orEmpty()
            taskStatusLabel.isVisible = labelRes != null
        }

        private fun bindQuotaUpsell(
            msg: Message.TextMessage,
            action: QuotaUpsellPolicy.Action,
            onClick: (() -> Unit)?,
        ) {
            // Only a QUOTA_EXHAUSTED termination can show the upsell. The policy action picks the
            // label, and HIDDEN yields none.
            val actionRes = if (msg.terminationReason == ChatTerminationReason.QUOTA_EXHAUSTED) {
                when (action) {
                    QuotaUpsellPolicy.Action.HIDDEN -> null
                    QuotaUpsellPolicy.Action.CONSULT -> R.string.quota_upsell_consult
                    QuotaUpsellPolicy.Action.UPGRADE -> R.string.quota_chat_upsell_more
                    QuotaUpsellPolicy.Action.MANAGE -> R.string.quota_upsell_manage
                }
            } else {
                null
            }
            // A label without a click handler is hidden too. The listener is cleared so a reused
            // row cannot fire the previous handler.
            if (actionRes == null || onClick == null) {
                quotaUpsell.isVisible = false
                quotaUpsell.setOnClickListener(null)
            } else {
                quotaUpsell.setText(actionRes)
                quotaUpsell.isVisible = true
                quotaUpsell.setOnClickListener { onClick() }
            }
        }

        fun bindSendRetry(message: Message.TextMessage, retry: (String) -> Unit) {
            // Looked up on each call rather than cached. It is shown only for a local notice that
            // carries a retryClientMessageId.
            val retryButton: Button = itemView.findViewById(R.id.chatSendRetry)
            val clientMessageId = message.retryClientMessageId.takeIf { message.isLocalNotice }
            retryButton.isVisible = clientMessageId != null
            // A null listener removes any handler left from a previous message.
            retryButton.setOnClickListener(
                clientMessageId?.let { id -> View.OnClickListener { retry(id) } }
            )
        }

        private fun bindClarificationChoices(
            msg: Message.TextMessage,
            onChoiceClick: (Message.TextMessage, ClarificationChoice, String) -> Unit,
        ) {
            // Buttons are rebuilt from scratch each time, so repeated binds never duplicate them.
            clarificationChoices.removeAllViews()
            val prompt = msg.clarificationPrompt
            if (prompt == null || msg.isStreaming) {
                clarificationChoices.isVisible = false
                return
            }

            clarificationChoices.isVisible = true
            // Each choice gets a plural label for its day count, used both as button text and as
            // content description.
            prompt.choices.forEach { choice ->
                val label = AppLocaleResolver.quantityString(
                    itemView.context,
                    R.plurals.ai_clarification_recent_days,
                    choice.days,
                    choice.days,
                )
                val choiceButton = LayoutInflater.from(itemView.context)
                    .inflate(R.layout.item_ai_clarification_choice, clarificationChoices, false)
                    as MaterialButton
                choiceButton.text = label
                choiceButton.contentDescription = label
                // The enabled state follows prompt.isClickable at the moment the buttons are
                // built.
                choiceButton.isEnabled = prompt.isClickable
                choiceButton.setOnClickListener {
                    // A click counts only when beginSelection returns true. The buttons are then
                    // rebuilt from the prompt first, and the callback fires afterwards. A false
                    // return drops the click.
                    if (prompt.beginSelection()) {
                        bindClarificationChoices(msg, onChoiceClick)
                        onChoiceClick(msg, choice, label)
                    }
                }
                clarificationChoices.addView(choiceButton)
            }
        }

        private fun bindLongPressMenu(
            msg: Message.TextMessage?,
            onShareClick: (Message.TextMessage) -> Unit,
        ) {
            // The same listener, or null, goes on both the text and the whole row.
            // setOnLongClickListener marks a view long-clickable even when given null, so the
            // flags are set explicitly afterwards.
            val handler = msg?.let { message ->
                View.OnLongClickListener {
                    showMoreMenu(message, onShareClick)
                    true
                }
            }
            textView.setOnLongClickListener(handler)
            textView.isLongClickable = handler != null
            itemView.setOnLongClickListener(handler)
            itemView.isLongClickable = handler != null
        }

        private fun showMoreMenu(
            msg: Message.TextMessage,
            onShareClick: (Message.TextMessage) -> Unit,
        ) {
            // Offers two actions. Share goes through the caller's callback, and report passes the
            // plain-text form of the localized reply to AiContentReporter.
            FigActionSheet.show(
                itemView.context,
                titleRes = R.string.fig_action_sheet_more_title,
                actions = listOf(
                    FigActionSheet.Action(
                        labelRes = R.string.ai_feedback_share,
                        iconRes = R.drawable.ic_ai_msg_share,
                        onClick = { onShareClick(msg) },
                    ),
                    FigActionSheet.Action(
                        labelRes = R.string.ai_review_report_action,
                        iconRes = R.drawable.ic_report_flag,
                        onClick = {
                            AiContentReporter.send(
                                itemView.context,
                                AiReplyRenderer.extractPlainTextForCopy(
                                    msg.localizedText(itemView.context),
                                ),
                            )
                        },
                    ),
                ),
            )
        }

        /** 重复 bind 同一份引用文本时，缓存上一次渲染结果避免重复触发 AST 解析。 */
        private var lastRenderedText: String? = null
        /**
         * Together with lastRenderedText and lastRenderedCitations this forms the render cache
         * key. The key lives in the holder and holds no message identity, so any message with
         * equal text, streaming flag and citations reuses what the holder already shows.
         */
        private var lastRenderedStreaming: Boolean = false
        private var lastRenderedCitations: List<Citation>? = null
        /** 缓存最后一次渲染结果的富文本，用于搜索高亮更新时避免重复 Markwon 解析。 */
        private var lastRenderedContent: CharSequence? = null
        /** 上次高亮范围，用于检测是否需要重新应用 SearchHighlighter。 */
        private var lastHits: List<IntRange>? = null
        private var lastCurrentHit: IntRange? = null

        /** Streaming 阶段重渲染节流时间戳 */
        private var lastStreamRenderMs: Long = 0L

        fun bind(
            textMessage: Message.TextMessage,
            markwon: Markwon,
            streamingMarkwon: Markwon,
            onCitationClick: (Citation?) -> Unit,
            onCitedPillClick: (List<Citation>) -> Unit,
            onFeedbackClick: (Message.TextMessage, AiMessageFeedback) -> Unit,
            onShareClick: (Message.TextMessage) -> Unit,
            onRegenerateClick: (Message.TextMessage) -> Unit,
            onClarificationChoiceClick: (Message.TextMessage, ClarificationChoice, String) -> Unit,
            hits: List<IntRange>? = null,
            currentHit: IntRange? = null,
            quotaUpsellAction: QuotaUpsellPolicy.Action = QuotaUpsellPolicy.Action.HIDDEN,
            onQuotaUpsellClick: (() -> Unit)? = null,
        ) {
            // The action bar, task label, web sources, upsell and clarification choices are bound
            // before any early return below. They update on every bind even when the text is
            // skipped or throttled.
            bindActionBar(textMessage, onFeedbackClick, onShareClick, onRegenerateClick)
            bindTaskStatus(textMessage)
            // Sources without a destination are dropped, and each kept one pairs its title with
            // its URI.
            val linkedSources = textMessage.webSources.mapNotNull { source ->
                source.destination()?.let { uri -> source.title to uri }
            }
            // The sources link is hidden while streaming or when no source has a destination.
            webSources.isVisible = linkedSources.isNotEmpty() && !textMessage.isStreaming
            webSources.setOnClickListener {
                AlertDialog.Builder(webSources.context)
                    .setTitle(R.string.chat_web_sources)
                    .setItems(linkedSources.map { "${it.first}\n${it.second.host}" }.toTypedArray()) { _, index ->
                        try {
                            // Opens the chosen source with ACTION_VIEW and shows a toast when no
                            // app can handle the URI.
                            webSources.context.startActivity(Intent(Intent.ACTION_VIEW, linkedSources[index].second))
                        } catch (_: ActivityNotFoundException) {
                            Toast.makeText(
                                webSources.context,
                                R.string.chat_web_link_unavailable,
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                    .show()
            }
            bindQuotaUpsell(textMessage, quotaUpsellAction, onQuotaUpsellClick)
            bindClarificationChoices(textMessage, onClarificationChoiceClick)
            // 以本地化文本 + streaming 态 + 引用列表作为缓存 key，内容未变时跳过 Markwon 解析。
            val localizedText = textMessage.localizedText(itemView.context)
            val newCitations = textMessage.citations
            val streaming = textMessage.isStreaming
            // streaming 阶段用 streamingMarkwon（无 TablePlugin），稳态用完整的 markwon。
            val renderMarkwon = if (streaming) streamingMarkwon else markwon
            // Citations are compared with equals, so an equal list in a new instance still counts
            // as unchanged.
            val sameContentAsLast = localizedText == lastRenderedText &&
                streaming == lastRenderedStreaming &&
                newCitations == lastRenderedCitations
            // highlight 命中变化时即使内容未变也要重新应用（setSearchState 触发）。
            val hitsChanged = hits != lastHits || currentHit != lastCurrentHit
            // Nothing is redrawn when both the content and the highlights match the last render.
            if (sameContentAsLast && !hitsChanged) return

            // 内容未变但 hits 变了：只重新加载高亮（无需 Markwon 解析）。
            val cachedContent = lastRenderedContent
            // Highlights are re-applied to the cached rendered content, and the text part of the
            // cache key is left as is. When the cache is null, the bind falls through to the full
            // render below.
            if (sameContentAsLast && hitsChanged && cachedContent != null) {
                val highlighted = SearchHighlighter.apply(
                    cachedContent, hits, currentHit,
                    hitColorCurrent, hitColorOther,
                )
                renderMarkwon.setParsedMarkdown(textView, SpannableStringBuilder(highlighted))
                lastHits = hits
                lastCurrentHit = currentHit
                return
            }
            // streaming 阶段最多每 100ms 重渲染一次。
            if (streaming) {
                val now = System.currentTimeMillis()
                // Streaming renders within 100 ms of the last one return before any cache field
                // changes, so the next bind still sees new content. Binds at 1000, 1050 and 1120
                // ms render at 1000 and 1120. Non-streaming binds are not throttled.
                if (now - lastStreamRenderMs < 100L) return
                lastStreamRenderMs = now
            }
            // 有引用且非 streaming 时底部展示「引用的 N 个来源」pill。
            if (newCitations.isNotEmpty() && !streaming) {
                citedPill.visibility = View.VISIBLE
                citedPillText.text = AppLocaleResolver.quantityString(
                    itemView.context,
                    R.plurals.ai_chat_cited_pill_template,
                    newCitations.size,
                    newCitations.size,
                )
                // The pill listener captures this bind's citation list.
                citedPill.setOnClickListener { onCitedPillClick(newCitations) }
            } else {
                citedPill.visibility = View.GONE
                citedPill.setOnClickListener(null)
            }
            // streaming 阶段直接 toMarkdown；稳态交给 AiReplyRenderer 带引用渲染。
            val rendered = if (streaming) {
                // Streaming text is parsed without citation handling. Only final text goes to
                // AiReplyRenderer together with the citations and the click callback.
                renderMarkwon.toMarkdown(localizedText)
            } else {
                AiReplyRenderer.render(
                    text = localizedText,
                    citations = newCitations,
                    markwon = renderMarkwon,
                    context = itemView.context,
                    onCitationClick = onCitationClick,
                )
            }
            // The rendered text is cached before highlighting, so a later change to the hits alone
            // starts from unhighlighted content.
            lastRenderedContent = rendered
            // 包装成 SpannableStringBuilder 后再交给 setParsedMarkdown。
            val highlighted = SearchHighlighter.apply(
                rendered, hits, currentHit,
                hitColorCurrent, hitColorOther,
            )
            renderMarkwon.setParsedMarkdown(textView, SpannableStringBuilder(highlighted))
            // The cache key is written only after a completed render, so throttled or skipped
            // binds leave the previous key in place.
            lastRenderedText = localizedText
            lastRenderedStreaming = streaming
            lastRenderedCitations = newCitations
            lastHits = hits
            lastCurrentHit = currentHit
            // 稳态渲染完成后立刻释放节流时间戳，下一次进入 streaming 重新节流
            if (!streaming) lastStreamRenderMs = 0L
        }
    }

    fun addWaitStateView() {
        // At most one wait row is added, and it always goes in at position 0.
        if (messages.any { it is Message.WaitState }) {
            return
        }
        messages.add(0, Message.WaitState)
        notifyItemInserted(0)
        onMessagesMutated()
    }

    fun removeWaitStateView() {
        // 逐个移除所有 WaitState 并 notifyItemRemoved，其他 items 保持不变。
        var waitIndex = -1
        // The first pass finds the first WaitState. The loop below removes it and then rescans the
        // whole list, so every WaitState goes, each with its own notifyItemRemoved at its index at
        // that moment.
        val it = messages.iterator()
        var index = 0
        while (it.hasNext()) {
            if (it.next() is Message.WaitState) {
                waitIndex = index
                break
            }
            index++
        }
        while (waitIndex >= 0) {
            messages.removeAt(waitIndex)
            notifyItemRemoved(waitIndex)
            waitIndex = -1
            var recheck = 0
            for (m in messages) {
                if (m is Message.WaitState) {
                    waitIndex = recheck
                    break
                }
                recheck++
            }
        }
        // Called even when no WaitState was found.
        onMessagesMutated()
    }

    fun addNoMoreDataItemHeaderView() {
        if (!noMoreDataShowStatus) {
            // Every pending callback on the handler is dropped before a fresh removal is scheduled
            // one second later.
            mHandler?.removeCallbacksAndMessages(null)
            noMoreDataShowStatus = true
            // The row is appended at the end, so its position is size - 1.
            messages.add(Message.NoMoreDataMessage(""))
            notifyItemInserted(messages.size - 1)
            onMessagesMutated()
            mHandler?.postDelayed({
                removeNoMoreDataItemHeaderView()
            }, 1000)
        }
    }

    fun removeNoMoreDataItemHeaderView() {
        noMoreDataShowStatus = false
        // Removes the row only when it is still the last item. If other items were appended after
        // it, the row stays, though the flag is still reset.
        if (messages.size > 0 && messages[messages.size - 1] is Message.NoMoreDataMessage) {
            val index = messages.size - 1
            messages.removeAt(index)
            notifyItemRemoved(index)
            onMessagesMutated()
        }
    }

    /** 当前历史页首部是否处于可重试的失败态。 */
    val hasHistoryPageFailure: Boolean
        get() = historyPageRetry != null && messages.any { it is Message.LoadingMore }

    // Removes the retryable failure footer if one is showing; returns whether it did.
    fun retireHistoryPageFailure(): Boolean {
        // Returns false without touching the list when no failure is showing. Otherwise
        // hideLoadingMore removes the last loading row and clears the retry.
        if (historyPageRetry == null) return false
        hideLoadingMore()
        return true
    }

    fun showHistoryPageFailure(
        @StringRes messageRes: Int = R.string.home_page_retry,
        retry: () -> Unit,
    ) {
        // showLoadingMore must run first, because it clears historyPageRetry and inserts the
        // loading row if missing. The text and retry are set afterwards so they survive, and the
        // notify redraws the row as the retry text.
        showLoadingMore()
        historyPageFailureText = messageRes
        historyPageRetry = retry
        val position = messages.indexOfLast { it is Message.LoadingMore }
        if (position >= 0) {
            notifyItemChanged(position)
        }
    }

    fun showLoadingMore() {
        historyPageRetry = null
        // An existing loading row is reused and redrawn as a spinner instead of a second one being
        // added.
        val position = messages.indexOfLast { it is Message.LoadingMore }
        if (position >= 0) {
            notifyItemChanged(position)
            return
        }
        messages.add(Message.LoadingMore)
        notifyItemInserted(messages.size - 1)
        onMessagesMutated()
    }

    fun hideLoadingMore() {
        historyPageRetry = null
        // Only the last loading row is removed. The retry is cleared even when no row is found.
        val index = messages.indexOfLast { it is Message.LoadingMore }
        if (index >= 0) {
            messages.removeAt(index)
            notifyItemRemoved(index)
            onMessagesMutated()
        }
    }

    /**
     * Drops the pending no-more-data removal, so the row stays until
     * removeNoMoreDataItemHeaderView is called.
     */
    fun clearPendingCallbacks() {
        mHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Detaching clears the handler so the delayed removal cannot edit the list after the adapter
     * leaves its RecyclerView.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        clearPendingCallbacks()
    }
}
