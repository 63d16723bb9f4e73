/*
 * Shows a flat list of group headers and recording cards in a RecyclerView, inflating a header
 * view or a swipeable selectable card depending on the item type. Record rows are filled through
 * two callbacks from the caller: one binds the card content and the other binds its selection
 * actions. selectionChanged sends a marker payload to every position, so the payload bind path
 * reruns only the actions callback on record rows. Any other update falls through to a full bind.
 * DiffUtil treats two items as the same item when their keys match, and as unchanged when
 * data-class equality holds.
 */
package com.bravavio.aiows.android.home.mr20

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.view.SwipeRevealDeleteRow
import com.bravavio.aiows.android.databinding.HomeCardLayoutBinding
import com.bravavio.aiows.android.databinding.HomeItemGroupHeaderBinding

/**
 * MR20 home recording list: group headers followed by their record cards.
 */
internal class Mr20RecordingListAdapter(
    private val bindRecord: (HomeCardLayoutBinding, Mr20RecordUi) -> Unit,
    private val swipeScope: SwipeRevealDeleteRow.Scope,
    private val bindActions: (Mr20SelectableCard, Mr20RecordUi) -> Unit,
) : ListAdapter<Mr20RecordingListItem, RecyclerView.ViewHolder>(Diff) {

    init {
        // RecyclerView waits to restore a saved scroll position until the adapter has items, so a
        // list submitted later is still restored correctly.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    // View type 0 is a group header, 1 is a record card.
    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is Mr20RecordingListItem.Header) 0 else 1

    /** Rebinds only the selection actions of every row, without a full rebind. */
    fun selectionChanged() {
        // Headers get this payload too, but the payload path finds no row for them and rebinds
        // them in full.
        notifyItemRangeChanged(0, itemCount, SelectionChanged)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            HeaderHolder(HomeItemGroupHeaderBinding.inflate(inflater, parent, false))
        } else {
            val binding = HomeCardLayoutBinding.inflate(inflater, parent, false)
            // The card is built from the inflated root and shares swipeScope with every other
            // card, and the holder's itemView is card.swipeRow.
            val card = Mr20SelectableCard(binding.root, swipeScope)
            val params = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            )
            // Only record cards get the mr20_day_gap bottom margin; headers keep the margins from
            // their own layout.
            params.bottomMargin = parent.resources.getDimensionPixelSize(R.dimen.mr20_day_gap)
            card.root.layoutParams = params
            RecordHolder(binding, card, card.swipeRow)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is Mr20RecordingListItem.Header -> {
                // This cast holds because getItemViewType returns 0 exactly for Header items, and
                // view type 0 always creates a HeaderHolder.
                val holder = holder as HeaderHolder
                holder.binding.groupHeaderTitle.setText(item.titleRes)
                holder.binding.groupHeaderCount.text = item.count.toString()
            }
            is Mr20RecordingListItem.Recording -> {
                val holder = holder as RecordHolder
                bindRecord(holder.binding, item.row)
                bindActions(holder.card, item.row)
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        val row = (getItem(position) as? Mr20RecordingListItem.Recording)?.row
        // The cheap path runs only for a record holder whose payloads are all SelectionChanged.
        // Headers, mixed payloads and an empty payload list all fall back to the full bind.
        if (holder is RecordHolder && row != null && payloads.isNotEmpty()) {
            if (payloads.all { it == SelectionChanged }) {
                bindActions(holder.card, row)
                return
            }
        }
        onBindViewHolder(holder, position)
    }

    object Diff : DiffUtil.ItemCallback<Mr20RecordingListItem>() {
        /**
         * Record keys have the form "record:<id>" and header keys start with "group:", so a header
         * and a record never count as the same item.
         */
        override fun areItemsTheSame(
            oldItem: Mr20RecordingListItem,
            newItem: Mr20RecordingListItem,
        ): Boolean = oldItem.key == newItem.key

        /**
         * Data-class equality compares every field, so a header count change or any change in the
         * row triggers a rebind.
         */
        override fun areContentsTheSame(
            oldItem: Mr20RecordingListItem,
            newItem: Mr20RecordingListItem,
        ): Boolean = oldItem == newItem
    }

    private class HeaderHolder(
        val binding: HomeItemGroupHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root)

    private class RecordHolder(
        val binding: HomeCardLayoutBinding,
        val card: Mr20SelectableCard,
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * A marker payload compared by equality; as an object, only this one instance matches.
     */
    private object SelectionChanged
}
