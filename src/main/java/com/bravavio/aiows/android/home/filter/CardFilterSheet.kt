/*
 * Shows a full-screen bottom-sheet dialog where the user picks one option per filter group for a
 * card query and hands the result back through a callback. `show` inflates the sheet and calls
 * `addGroup` once per group. It keeps a single mutable `draft` that every group reads through
 * `selected` and writes through `onSelect`. Each group registers one refresher closure. Any chip
 * click or a reset reruns every refresher, so chip highlighting always mirrors `draft`. Only the
 * apply button passes `draft` to `onApply`; back and cancel just dismiss, so the edits are lost.
 */
package com.bravavio.aiows.android.home.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.view.FigChipFlowLayout

/**
 * 录音卡片筛选底部面板。点 Chip 切换 [CardFilterQuery] 草稿,
 * 重置恢复默认(仅回填草稿,需确定生效)、完成 = 应用。纯本地 UI。
 *
 * [showSortGroups] = true 为首页形态:多出「排序依据 / 顺序」两组。
 * [showSortGroups] = false 为 AI Review 形态:仅四组筛选(source/timeRange/duration/status),
 * 并换用 AI Review 的背景、标题与 Chip 配色。
 * 两种形态打开后都铺满全屏并直接展开(skipCollapsed)。
 */
object CardFilterSheet {

    fun show(context: Context, current: CardFilterQuery, showSortGroups: Boolean, onApply: (CardFilterQuery) -> Unit) {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.sheet_card_filter, null)
        dialog.setContentView(view)
        if (!showSortGroups) {
            // AI Review 形态:复用同一 view,仅换背景 + 标题文案。
            view.setBackgroundResource(R.drawable.bg_ai_review_search_filter_sheet)
            view.findViewById<TextView>(R.id.filter_title).setText(R.string.ai_review_filter_title)
        }
        val groupsContainer = view.findViewById<LinearLayout>(R.id.filter_groups)

        // 草稿态:各组读写同一份草稿,重置只需换成默认实例,再刷新各组选中态。
        var draft = current
        // Each `addGroup` call appends exactly one closure here. Running them all re-syncs the
        // selected state of every chip in every group with the current `draft`.
        val refreshers = mutableListOf<() -> Unit>()

        // 排序依据 / 顺序(仅首页形态;AI Review 不渲染,草稿保留 current 的取值)。
        if (showSortGroups) {
            addGroup(context, groupsContainer, refreshers, showSortGroups,
                R.string.filter_group_sort_by,
                listOf(
                    CardFilterQuery.SortBy.MEETING_TIME to R.string.filter_sort_meeting_time,
                    CardFilterQuery.SortBy.CREATED_AT to R.string.filter_sort_upload_time,
                ),
                selected = { draft.sortBy },
                onSelect = { draft = draft.copy(sortBy = it) },
            )
            addGroup(context, groupsContainer, refreshers, showSortGroups,
                R.string.filter_group_order,
                listOf(
                    CardFilterQuery.Order.DESC to R.string.filter_order_newest_first,
                    CardFilterQuery.Order.ASC to R.string.filter_order_oldest_first,
                ),
                selected = { draft.order },
                onSelect = { draft = draft.copy(order = it) },
            )
        }
        addGroup(context, groupsContainer, refreshers, showSortGroups,
            R.string.filter_group_source,
            listOf(
                CardFilterQuery.Source.ALL to R.string.filter_source_all,
                CardFilterQuery.Source.CARD to R.string.filter_source_card,
                CardFilterQuery.Source.BOND to R.string.device_product_mr20,
                CardFilterQuery.Source.PHONE to R.string.filter_source_phone,
                CardFilterQuery.Source.UNKNOWN to R.string.filter_source_unknown,
            ),
            selected = { draft.source },
            onSelect = { draft = draft.copy(source = it) },
        )
        addGroup(context, groupsContainer, refreshers, showSortGroups,
            R.string.filter_group_time_range,
            listOf(
                CardFilterQuery.TimeRange.ALL to R.string.filter_chip_all,
                CardFilterQuery.TimeRange.TODAY to R.string.filter_time_today,
                CardFilterQuery.TimeRange.THIS_WEEK to R.string.filter_time_this_week,
                CardFilterQuery.TimeRange.LAST_WEEK to R.string.filter_time_last_week,
            ),
            selected = { draft.timeRange },
            onSelect = { draft = draft.copy(timeRange = it) },
        )
        addGroup(context, groupsContainer, refreshers, showSortGroups,
            R.string.filter_group_duration,
            listOf(
                CardFilterQuery.Duration.ANY to R.string.ai_review_duration_any,
                CardFilterQuery.Duration.UNDER_30_MIN to R.string.filter_duration_under_30min,
                CardFilterQuery.Duration.OVER_1_HOUR to R.string.filter_duration_over_1hr,
            ),
            selected = { draft.duration },
            onSelect = { draft = draft.copy(duration = it) },
        )
        addGroup(context, groupsContainer, refreshers, showSortGroups,
            R.string.filter_group_transcribe_status,
            listOf(
                CardFilterQuery.TranscribeStatus.ALL to R.string.filter_chip_all,
                CardFilterQuery.TranscribeStatus.DONE to R.string.filter_status_done,
                CardFilterQuery.TranscribeStatus.PROCESSING to R.string.filter_status_processing,
                CardFilterQuery.TranscribeStatus.FAILED to R.string.filter_status_failed,
                CardFilterQuery.TranscribeStatus.NO_CONTENT to R.string.filter_status_no_content,
            ),
            selected = { draft.status },
            onSelect = { draft = draft.copy(status = it) },
        )
        // This first pass is what marks the chips matching `current` before the sheet appears.
        // Without it, no chip would look selected until the first click.
        refreshers.forEach { it() }

        view.findViewById<TextView>(R.id.filter_reset).setOnClickListener {
            // Only the local draft is replaced and all groups are redrawn. `onApply` is not called
            // here, so the caller's query stays unchanged until the user applies.
            draft = CardFilterQuery.DEFAULT
            refreshers.forEach { it() }
        }
        // Back and cancel both dismiss without calling `onApply`, so any changes to `draft` are
        // simply dropped.
        view.findViewById<ImageView>(R.id.filter_back).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.filter_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.filter_apply).setOnClickListener {
            // The dialog is dismissed first, and then `onApply` receives the draft as it stands at
            // the moment of the click.
            dialog.dismiss()
            onApply(draft)
        }

        // The sheet container with the Material `design_bottom_sheet` id is looked up only once
        // the dialog is showing. If the lookup returns null, the sheet keeps its default height
        // and state.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            sheet?.let { s ->
                // 铺满全屏并直接展开,跳过半展开态。
                s.layoutParams.let {
                    it.height = ViewGroup.LayoutParams.MATCH_PARENT
                    // The changed params object is assigned back so that the view picks up the new
                    // `MATCH_PARENT` height.
                    s.layoutParams = it
                }
                with(dialog) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    behavior.skipCollapsed = true
                }
            }
        }
        dialog.show()
    }

    /**
     * Builds one titled group of chips for a single field of the draft. `options` pairs each value
     * with its label resource, `selected` reads the field from the current draft, and `onSelect`
     * writes it. The group's refresher is added to `refreshers`, and the group view goes at the
     * end of `container`, so groups appear in the order of the calls.
     */
    private fun <T> addGroup(
        context: Context,
        container: LinearLayout,
        refreshers: MutableList<() -> Unit>,
        showSortGroups: Boolean,
        titleRes: Int,
        options: List<Pair<T, Int>>,
        selected: () -> T,
        onSelect: (T) -> Unit,
    ) {
        val group = LayoutInflater.from(context)
            .inflate(R.layout.item_fig_filter_group, container, false)
        group.findViewById<TextView>(R.id.filter_group_title).setText(titleRes)
        val flow = group.findViewById<FigChipFlowLayout>(R.id.filter_group_chips)
        val chips = options.map { (option, labelRes) ->
            val chip = LayoutInflater.from(context)
                .inflate(R.layout.item_fig_filter_chip, flow, false) as TextView
            chip.setText(labelRes)
            if (!showSortGroups) {
                // AI Review 形态:换 Chip 文字配色与背景。
                chip.setTextColor(ContextCompat.getColorStateList(context, R.color.ai_review_filter_chip_text))
                chip.setBackgroundResource(R.drawable.bg_ai_review_filter_chip)
            }
            // Every click, even on the chip that is already selected, writes the option and then
            // redraws all groups. Chips therefore behave as single choice, and a choice cannot be
            // cleared. For example, if the source is CARD and the user taps PHONE, `onSelect`
            // stores PHONE, and the refresh selects PHONE and deselects CARD.
            chip.setOnClickListener { onSelect(option); refreshers.forEach { r -> r() } }
            flow.addView(chip)
            // The option is kept together with its chip so the refresher can compare each option
            // with the draft later.
            option to chip
        }
        // A chip is selected when its option equals `selected()`. If the draft holds a value that
        // is not among `options`, no chip in this group is highlighted.
        refreshers.add { chips.forEach { (option, chip) -> chip.isSelected = option == selected() } }
        container.addView(group)
    }
}
