/*
 * Shows each transcript segment as its own card in a ListAdapter, diffed by speaker name and time
 * text. The adapter holds shared view state: the playing index, search hits per position, the
 * current hit, the translation job and the renamable flag. Setters either notify only the
 * positions they touch or redraw the whole range, and onBindViewHolder reads that state when a
 * card rebinds. submitList clears the position-keyed state and repaints the old positions before
 * the differ runs, because old indexes mean nothing in the new list. VH sends name, edit icon,
 * body and card taps back through bindingAdapterPosition, and stops the wave animation on recycle.
 */
package com.bravavio.aiows.android.trans.adapter

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.SearchHighlighter
import com.bravavio.aiows.android.trans.speaker.SpeakerBadgeChip
import com.bravavio.aiows.android.trans.translation.TranslationJob
import com.bravavio.aiows.android.trans.translation.TranslationReadingBlocks
import com.bravavio.aiows.android.trans.view.detail.SelectableTextTapHandler

/**
 * 说话人卡片型 adapter：每条 segment = 1 张独立卡片。
 *
 * [TopSpacingDecoration] 给除 position 0 外的每张卡片上方加间距。
 */
class TranscriptSpeakerAdapter :
    ListAdapter<TranscriptSpeakerVo, TranscriptSpeakerAdapter.VH>(DIFF) {

    var onSegmentClick: ((Int) -> Unit)? = null
    var onSpeakerNameClick: ((Int) -> Unit)? = null

    private var translationJob: TranslationJob? = null

    /**
     * The equality check skips the full redraw when the same job is set again. Any other job,
     * including null, redraws every card, because each bind asks the job for that card's
     * translation.
     */
    internal fun updateTranslation(job: TranslationJob?) {
        if (translationJob == job) return
        translationJob = job
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * -1 means no card is playing. onBindViewHolder compares this value with each bound position.
     */
    private var playingIdx = -1

    /** 是否允许重命名：为 false 时隐藏名字编辑图标并禁用名字点击。 */
    var renamable: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            notifyItemRangeChanged(0, itemCount)
        }


    /** 段落下标 → 命中区间列表。 */
    private var searchHits: Map<Int, List<IntRange>> = emptyMap()

    /** 当前命中的段落下标。 */
    private var currentHitPosition: Int = -1

    /** 当前命中区间，无则为 null。 */
    private var currentHitRange: IntRange? = null

    /**
     * Only the old and new playing cards rebind. For example, moving from 3 to 4 notifies 3 and 4.
     * A value outside the list, such as -1, is stored but notifies nothing.
     */
    fun setPlayingIndex(newIdx: Int) {
        val old = playingIdx
        if (newIdx == old) return
        playingIdx = newIdx
        if (old in 0 until itemCount) notifyItemChanged(old)
        if (newIdx in 0 until itemCount) notifyItemChanged(newIdx)
    }

    /**
     * 更新搜索高亮状态。只重绘命中集合与位置发生变化的条目。
     */
    fun setSearchState(
        hits: Map<Int, List<IntRange>>,
        currentPos: Int,
        currentRange: IntRange?,
    ) {
        // Worked example: old hits {2,5} and new hits {5,7}, with equal ranges at 5, give changed
        // {2,7}. If the current hit also moves from 5 to 7, then 5 and 7 are added as well.
        val changed = HashSet<Int>()
        // 新旧命中并集中，命中区间有变化的段落
        for (k in searchHits.keys + hits.keys) {
            if (searchHits[k] != hits[k]) changed += k
        }
        // When the current hit moves, both the previous and the new current card repaint, because
        // the current range uses its own colour.
        if (currentHitPosition != currentPos || currentHitRange != currentRange) {
            currentHitPosition.takeIf { it >= 0 }?.let { changed += it }
            currentPos.takeIf { it >= 0 }?.let { changed += it }
        }
        // The new state is stored before notifying, so the rebinds that follow read the new hits.
        searchHits = hits
        currentHitPosition = currentPos
        currentHitRange = currentRange
        for (pos in changed) {
            if (pos in 0 until itemCount) notifyItemChanged(pos)
        }
    }

    /**
     * This overload goes through the two-argument one, so the reset below runs for both.
     */
    override fun submitList(list: List<TranscriptSpeakerVo>?) {
        submitList(list, null)
    }

    override fun submitList(list: List<TranscriptSpeakerVo>?, commitCallback: Runnable?) {
        // Collects the old list's positions that showed playing or search state. Entries of -1
        // fail the range check below. The notifications use the old itemCount because they run
        // before super.submitList swaps the list.
        val stale = searchHits.keys + playingIdx + currentHitPosition
        playingIdx = -1
        searchHits = emptyMap()
        currentHitPosition = -1
        currentHitRange = null
        for (pos in stale) {
            if (pos in 0 until itemCount) notifyItemChanged(pos)
        }
        super.submitList(list, commitCallback)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fig_transcript_speaker, parent, false)
        return VH(
            v,
            onNameClick = { onSpeakerNameClick?.invoke(it) },
            onSegmentClick = { onSegmentClick?.invoke(it) },
        )
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        // The translation is looked up on every bind with the key "transcript", the body text and
        // the start time. It goes into a copy, so the list's own item is not modified. With no
        // job, the translation is null.
        val itemWithTranslation = item.copy(translation = translationJob?.translation("transcript", item.bodyText, startMs = item.sourceStartMs))
        holder.bind(
            vo = itemWithTranslation,
            isPlaying = position == playingIdx,
            hits = searchHits[position],
            currentHit = currentHitRange.takeIf { position == currentHitPosition },
            renamable = renamable,
        )
    }

    /**
     * Stops the wave animation and drops any pending body tap, so a reused card carries neither
     * into its next binding.
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.clearAnim()
    }

    /**
     * 给除首条目外的每个 item 留 spacingPx 上边距。
     */
    class TopSpacingDecoration(private val spacingPx: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            // Position 0 gets no top offset. NO_POSITION (-1) also fails this test, so a view
            // detached from the adapter gets no offset either.
            if (parent.getChildAdapterPosition(view) > 0) {
                outRect.top = spacingPx
            }
        }
    }

    class VH(
        itemView: View,
        private val onNameClick: (Int) -> Unit,
        private val onSegmentClick: (Int) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {

        private val name: TextView = itemView.findViewById(R.id.transcriptSpeakerName)
        private val editIcon: ImageView = itemView.findViewById(R.id.transcriptSpeakerEditIcon)
        private val aiBadge: TextView = itemView.findViewById(R.id.transcriptSpeakerAiBadge)
        private val aiBadgeTarget: View = itemView.findViewById(R.id.transcriptSpeakerAiBadgeTarget)
        private val time: TextView = itemView.findViewById(R.id.transcriptSpeakerTime)
        private val body: TextView = itemView.findViewById(R.id.transcriptSpeakerBody)
        private val wave: ImageView = itemView.findViewById(R.id.transcriptSpeakerWave)

        /**
         * Body taps report to the same segment callback as a card click. The position is read at
         * tap time, so it follows item moves, and a holder with NO_POSITION reports nothing.
         */
        private val bodyTaps = SelectableTextTapHandler(body) {
            val pos = bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onSegmentClick(pos)
        }

        /**
         * Both highlight colours are resolved once per holder and reused on every bind.
         */
        private val hitColorCurrent = ContextCompat.getColor(itemView.context, R.color.fig_transcript_search_hit_current)
        private val hitColorOther = ContextCompat.getColor(itemView.context, R.color.fig_transcript_search_hit_other)

        /**
         * The name and the edit icon share one listener, so both report the same position to the
         * rename callback.
         */
        init {
            val speakerListener = View.OnClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onNameClick(pos)
            }
            name.setOnClickListener(speakerListener)
            editIcon.setOnClickListener(speakerListener)
            itemView.setOnClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onSegmentClick(pos)
            }
        }

        fun bind(
            vo: TranscriptSpeakerVo,
            isPlaying: Boolean,
            hits: List<IntRange>? = null,
            currentHit: IntRange? = null,
            renamable: Boolean = true,
        ) {
            // 不可重命名时隐藏编辑图标并禁用名字点击
            editIcon.visibility = if (renamable) View.VISIBLE else View.GONE
            // Set on every bind because holders are reused after renamable changes; the click
            // listener set in init would otherwise leave the name clickable.
            name.isClickable = renamable
            name.text = vo.displayName
            name.setTextColor(vo.nameColor)
            // The chip's open action clicks the name view, so it reaches the rename callback
            // through the same listener as a direct tap.
            SpeakerBadgeChip.bindPendingNameEntry(
                target = aiBadgeTarget,
                chip = aiBadge,
                badge = vo.badge,
                name = vo.displayName,
                editable = renamable,
                open = { name.performClick() },
            )
            time.text = vo.timeText
            // 视图被复用：清除上一次 bind 残留的待处理 tap
            bodyTaps.invalidatePendingTap()
            // The highlighted text is set first. TranslationReadingBlocks.bind then receives the
            // plain body text and the translation, not the highlighted version.
            body.text = buildHighlightedBody(vo.bodyText, hits, currentHit)
            // 按原文与译文渲染正文阅读块
            TranslationReadingBlocks.bind(body, vo.bodyText, vo.translation)
            // Cleared first so a reused view never keeps the previous card's animation. A playing
            // card fades from full alpha to 0.2 over 600 ms and reverses forever, giving a 1.2 s
            // cycle.
            wave.clearAnimation()
            if (isPlaying) {
                wave.visibility = View.VISIBLE
                wave.startAnimation(
                    AlphaAnimation(1f, 0.2f).apply {
                        duration = 600
                        repeatMode = Animation.REVERSE
                        repeatCount = Animation.INFINITE
                    }
                )
            } else {
                wave.visibility = View.GONE
            }
        }

        private fun buildHighlightedBody(
            text: String,
            hits: List<IntRange>?,
            currentHit: IntRange?,
        ): CharSequence {
            return SearchHighlighter.apply(text, hits, currentHit, hitColorCurrent, hitColorOther)
        }

        fun clearAnim() {
            bodyTaps.invalidatePendingTap()
            wave.clearAnimation()
        }
    }

    companion object {
        /**
         * Identity is displayName plus timeText, so two segments with the same speaker and the
         * same time text count as one item. Contents use data-class equality, which also covers
         * translation and sourceStartMs.
         */
        private val DIFF = object : DiffUtil.ItemCallback<TranscriptSpeakerVo>() {
            // 说话人名与时间文本相同即视为同一条目
            override fun areItemsTheSame(oldItem: TranscriptSpeakerVo, newItem: TranscriptSpeakerVo): Boolean =
                oldItem.displayName == newItem.displayName && oldItem.timeText == newItem.timeText
            override fun areContentsTheSame(oldItem: TranscriptSpeakerVo, newItem: TranscriptSpeakerVo): Boolean =
                oldItem == newItem
        }
    }
}
