/*
 * Shows global search results as one flat RecyclerView list of section headers, per-group error
 * rows, and recording or chat result rows, and highlights the current query in every bound result.
 * Callers push a full row list and query through submit, which diffs it against the previous
 * snapshot and then stores both before dispatching updates. The inner view holders read the
 * adapter's shared query when they bind and invoke the constructor callbacks for view-all,
 * show-less, result clicks and retry. Recording and chat rows share one result layout, so each
 * binder writes every field the other kind may have set.
 */
package com.bravavio.aiows.android.home.search

import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.ChatSessionBean
import com.bravavio.aiows.android.common.network.bean.RecordingHitBean
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.common.utils.SearchHighlighter
import com.bravavio.aiows.android.databinding.ItemFigSearchGroupErrorBinding
import com.bravavio.aiows.android.databinding.ItemFigSearchResultBinding
import com.bravavio.aiows.android.databinding.ItemFigSearchSectionBinding

class GlobalSearchAdapter(
    private val onViewAll: (String) -> Unit,
    private val onShowLess: () -> Unit,
    private val onRecordingClick: (RecordingHitBean) -> Unit,
    private val onChatClick: (ChatSessionBean) -> Unit,
    private val onGroupErrorRetry: (String) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter-owned copy of the rows, replaced only by submit.
     */
    private val rows = mutableListOf<GlobalSearchRow>()
    /**
     * Highlight term for every bound row; empty until the first submit.
     */
    private var query: String = ""

    fun submit(rows: List<GlobalSearchRow>, query: String) {
        // Both lists are copied so the diff callback reads stable snapshots even if the caller
        // later mutates the list it passed in.
        val oldRows = this.rows.toList()
        val oldQuery = this.query
        // A changed query marks every kept row as changed, so each one rebinds with the new
        // highlight even when its data is equal.
        val queryChanged = oldQuery != query
        val newRows = rows.toList()
        // Move detection is disabled, so a reordered row is reported as a removal plus an
        // insertion.
        val diffResult = DiffUtil.calculateDiff(
            object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = oldRows.size

                override fun getNewListSize(): Int = newRows.size

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return rowKey(oldRows[oldItemPosition]) == rowKey(newRows[newItemPosition])
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return !queryChanged && oldRows[oldItemPosition] == newRows[newItemPosition]
                }
            },
            false,
        )
        // Rows and query must be stored before dispatching, because dispatching triggers binds
        // that read both fields.
        this.rows.clear()
        this.rows.addAll(newRows)
        this.query = query
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Keys are prefixed by kind, so a header and an error row for the same group g ("header:g" and
     * "error:g") are never treated as the same item.
     */
    private fun rowKey(row: GlobalSearchRow): String = when (row) {
        is GlobalSearchRow.Header -> "header:${row.group}"
        is GlobalSearchRow.GroupError -> "error:${row.group}"
        is GlobalSearchRow.Recording -> "recording:${row.hit.cardId}"
        is GlobalSearchRow.Chat -> "chat:${row.session.channelId}"
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Recordings and chats share one view type, so their holders are recycled between the two
     * kinds.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is GlobalSearchRow.Header -> TYPE_HEADER
        is GlobalSearchRow.Recording,
        is GlobalSearchRow.Chat,
        -> TYPE_RESULT
        is GlobalSearchRow.GroupError -> TYPE_GROUP_ERROR
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderVH(ItemFigSearchSectionBinding.inflate(inflater, parent, false))
            TYPE_GROUP_ERROR -> GroupErrorVH(
                ItemFigSearchGroupErrorBinding.inflate(inflater, parent, false),
            )
            else -> ResultVH(ItemFigSearchResultBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because getItemViewType maps each row kind to the holder type created for
        // it.
        when (val row = rows[position]) {
            is GlobalSearchRow.Header -> (holder as HeaderVH).bind(row)
            is GlobalSearchRow.GroupError -> (holder as GroupErrorVH).bind(row)
            is GlobalSearchRow.Recording -> (holder as ResultVH).bindRecording(row.hit)
            is GlobalSearchRow.Chat -> (holder as ResultVH).bindChat(row.session)
        }
    }

    private inner class HeaderVH(
        private val b: ItemFigSearchSectionBinding,
    ) : RecyclerView.ViewHolder(b.root) {

        fun bind(row: GlobalSearchRow.Header) {
            val ctx = b.root.context
            val groupLabel = ctx.getString(row.nameRes)
            // With a total, the title is the header format filled with the label and the total;
            // without one, it is the bare label.
            b.searchSectionTitle.text = row.total?.let { total ->
                ctx.getString(R.string.search_section_header, groupLabel, total) ?: groupLabel
            } ?: groupLabel
            // While loading, the spinner shows and the action button is disabled and hidden; the
            // button is also hidden when the action is NONE.
            b.searchSectionProgress.visibility = if (row.loading) View.VISIBLE else View.GONE
            b.searchSectionViewAll.isEnabled = !row.loading
            b.searchSectionViewAll.visibility =
                if (!row.loading && row.action != GlobalSearchRow.HeaderAction.NONE) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            // Only SHOW_LESS gets its own label, and every other action shows the view-all text.
            b.searchSectionViewAll.setText(
                if (row.action == GlobalSearchRow.HeaderAction.SHOW_LESS) {
                    R.string.search_show_less
                } else {
                    R.string.search_view_all
                },
            )
            // The listener captures this bound row, so rebinding the holder replaces it with the
            // new row's action and group.
            b.searchSectionViewAll.setOnClickListener {
                when (row.action) {
                    GlobalSearchRow.HeaderAction.VIEW_ALL -> onViewAll(row.group)
                    GlobalSearchRow.HeaderAction.SHOW_LESS -> onShowLess()
                    GlobalSearchRow.HeaderAction.NONE -> Unit
                }
            }
        }
    }

    private inner class ResultVH(
        private val b: ItemFigSearchResultBinding,
    ) : RecyclerView.ViewHolder(b.root) {

        fun bindRecording(hit: RecordingHitBean) {
            val ctx = b.root.context
            b.searchResultTitle.text = highlight(ctx, hit.title.orEmpty())
            b.searchResultMeta.text = recordingMeta(ctx, hit)
            bindSnippet(ctx, hit.snippet, null)
            // The original-match block is shown only when the hit returns an original snippet;
            // otherwise it is hidden and its text is cleared.
            val orig = hit.getOriginalMatchSnippet()
            b.searchResultOriginalMatch.visibility =
                if (orig != null) View.VISIBLE else View.GONE
            b.searchResultOriginalMatch.text = if (orig == null) {
                ""
            } else {
                // Builds the label, a line break, and then the highlighted original snippet.
                SpannableStringBuilder(ctx.getString(R.string.search_original_match))
                    .append("\n")
                    .append(highlight(ctx, orig))
            }
            b.root.setOnClickListener { onRecordingClick(hit) }
        }

        fun bindChat(session: ChatSessionBean) {
            // Chat rows never show an original match, so this clears what a recycled recording
            // holder may have left.
            b.searchResultOriginalMatch.visibility = View.GONE
            b.searchResultOriginalMatch.text = ""
            val ctx = b.root.context
            // A null or blank title falls back to the default conversation title.
            val title = session.title?.takeIf { it.isNotBlank() }
                ?: ctx.getString(R.string.chat_conversation_default_title)
            b.searchResultTitle.text = highlight(ctx, title)
            b.searchResultMeta.text = chatMeta(ctx, session)
            bindSnippet(ctx, session.snippet, roleLabel(ctx, session))
            b.root.setOnClickListener { onChatClick(session) }
        }

        fun bindSnippet(
            ctx: android.content.Context,
            snippet: String?,
            roleLabel: String?,
        ) {
            // A null or blank snippet hides the view and returns early without touching its text.
            val raw = snippet?.takeIf { it.isNotBlank() }
            b.searchResultSnippet.visibility = if (raw != null) View.VISIBLE else View.GONE
            if (raw == null) return
            val highlighted = highlight(ctx, raw)
            // The prefix is formatted with the role label and an empty string, and the highlighted
            // snippet is appended afterward so its color spans are kept.
            b.searchResultSnippet.text = if (roleLabel != null) {
                SpannableStringBuilder()
                    .append(ctx.getString(R.string.search_snippet_role_prefix, roleLabel, ""))
                    .append(highlighted)
            } else {
                highlighted
            }
        }
    }

    private inner class GroupErrorVH(
        private val b: ItemFigSearchGroupErrorBinding,
    ) : RecyclerView.ViewHolder(b.root) {

        /**
         * Error rows only wire a retry for their group.
         */
        fun bind(row: GlobalSearchRow.GroupError) {
            b.root.setOnClickListener { onGroupErrorRetry(row.group) }
        }
    }

    /**
     * Uses the adapter's current query, so the result depends on submit having already stored it.
     */
    private fun highlight(context: android.content.Context, text: String): CharSequence =
        SearchHighlighter.colorize(
            text,
            query,
            ContextCompat.getColor(context, R.color.fig_search_highlight),
        )

    /**
     * Joins only the non-null parts, in this order: match label, original marker, person, day,
     * duration.
     */
    private fun recordingMeta(context: android.content.Context, hit: RecordingHitBean): String {
        val matchLabel = matchFieldLabel(context, hit.matchField)
        val person = hit.matchedPerson?.takeIf { it.isNotBlank() }
        // The meeting time is tried first, and creation time is used only when that formatter
        // returns null.
        val day = DateFormatter.formatRelativeDay(context, hit.meetingTime)
            ?: DateFormatter.formatIsoToRelativeDay(context, hit.createdAt)
        val duration = durationLabel(context, hit.meetingDuration)
        return listOfNotNull(
            matchLabel,
            if (hit.displayLanguage == null && hit.matchIsOriginal == true) {
                context.getString(R.string.search_original_match)
            } else {
                null
            },
            person,
            day,
            duration,
        ).joinToString(context.getString(R.string.search_meta_separator))
    }

    private fun chatMeta(context: android.content.Context, session: ChatSessionBean): String {
        val day = DateFormatter.formatIsoToRelativeDay(context, session.lastMessageAt)
        // A null, zero or negative count is omitted, and n is passed both as the plural quantity
        // and as the format argument.
        val count = session.messageCount?.takeIf { it > 0 }?.let { n ->
            AppLocaleResolver.quantityString(context, R.plurals.search_message_count, n, n)
        }
        return listOfNotNull(
            day,
            count,
        ).joinToString(context.getString(R.string.search_meta_separator))
    }

    private fun matchFieldLabel(
        context: android.content.Context,
        matchField: String?,
    ): String? = when (matchField) {
        "summary" -> context.getString(R.string.search_match_summary)
        "transcript" -> context.getString(R.string.search_match_transcript)
        "title" -> context.getString(R.string.search_match_title)
        "people" -> context.getString(R.string.search_match_people)
        else -> null
    }

    private fun durationLabel(
        context: android.content.Context,
        durationMs: Long?,
    ): String? {
        // A null or non-positive duration yields no label.
        val ms = durationMs?.takeIf { it > 0 } ?: return null
        // Rounds up to whole minutes.
        val minutes = ((ms + 59_999L) / 60_000L).toInt()
        return context.getString(R.string.search_duration_minutes, minutes)
    }

    private fun roleLabel(context: android.content.Context, session: ChatSessionBean): String? =
        when {
            // Branches are tried in order, so a session whose tier is TIER_USER gets the user
            // label even if hitRole is assistant.
            session.hitRole == ROLE_USER || session.tier == TIER_USER -> {
                context.getString(R.string.search_snippet_role_you)
            }
            session.hitRole == ROLE_ASSISTANT || session.tier == TIER_ASSISTANT -> {
                context.getString(R.string.search_snippet_role_hera)
            }
            else -> null
        }

    /**
     * TYPE values are view types, while TIER and ROLE values are compared against chat session
     * fields.
     */
    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_RESULT = 1
        const val TYPE_GROUP_ERROR = 2
        const val TIER_ASSISTANT = 2
        const val TIER_USER = 3
        const val ROLE_USER = "user"
        const val ROLE_ASSISTANT = "assistant"
    }
}
