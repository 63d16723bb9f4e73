package com.bravavio.aiows.android.trash.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.databinding.ItemFigTrashBinding

/**
 * Deleted-items list row.
 *
 * Every row with a remaining-days value carries a countdown tag; when remaining days <
 * URGENT_DAYS the tag switches to the urgent style. Cards use the mic icon, chats the chat icon.
 *
 * Outside selection mode each row shows Restore + Purge buttons; in selection mode a row tap
 * toggles its selection instead.
 *
 * At fontScale ≥ 1.3 (outside selection mode) the actions are stacked beneath the device
 * status; this is driven inside [VH] with its own [ConstraintSet].
 */
class TrashAdapter(
    private val onRestore: (TrashUiItem) -> Unit,
    private val onPurge: (TrashUiItem) -> Unit,
    private val onToggleSelect: (TrashUiItem) -> Unit,
) : RecyclerView.Adapter<TrashAdapter.VH>() {

    private val items = mutableListOf<TrashUiItem>()
    private var selectionMode: Boolean = false
    private var isMutating: Boolean = false
    private var selectedIds: Set<String> = emptySet()

    fun submit(
        newItems: List<TrashUiItem>,
        selectionMode: Boolean,
        selectedIds: Set<String>,
        isMutating: Boolean = false,
    ) {
        val oldSelectionMode = this.selectionMode
        val oldIsMutating = this.isMutating
        val oldSelectedIds = this.selectedIds
        // The diff reads `items` before it is replaced below, so the old list must still be in
        // place when `calculateDiff` runs.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = items.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                items[oldItemPosition].id == newItems[newItemPosition].id

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = items[oldItemPosition]
                val newItem = newItems[newItemPosition]
                // A row is rebound when its data, the selection mode, the mutating flag or its own
                // selected state changes; without the mode and flag checks, toggling them would
                // leave buttons and checkboxes stale.
                return oldItem == newItem &&
                    oldSelectionMode == selectionMode &&
                    oldIsMutating == isMutating &&
                    oldSelectedIds.contains(oldItem.id) == selectedIds.contains(newItem.id)
            }
        })
        // The new state is stored before dispatching, so rebinds triggered by the dispatch read
        // the new mode, flag and selection.
        items.clear()
        items.addAll(newItems)
        this.selectionMode = selectionMode
        this.isMutating = isMutating
        this.selectedIds = selectedIds
        diff.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemFigTrashBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val binding = holder.binding
        val context = binding.root.context

        // Secondary line, hidden when blank.
        binding.trashItemMeta.visibility =
            if (!item.meta.isNullOrBlank()) View.VISIBLE else View.GONE
        binding.trashItemMeta.text = item.meta

        // Kind icon, device status and countdown tag.
        binding.trashItemTypeIcon.setImageResource(
            if (item.isChat) R.drawable.ic_nav_chat else R.drawable.ic_fig_trash_mic,
        )
        binding.trashItemDeviceStatus.visibility =
            if (item.isChat || item.deviceStatusRes == null) View.GONE else View.VISIBLE
        binding.trashItemDeviceStatus.text =
            item.deviceStatusRes?.let(context::getString).orEmpty()
        binding.trashItemTitle.text = item.title
        binding.trashItemRetention.visibility =
            if (item.remainingDays != null) View.VISIBLE else View.GONE
        item.remainingDays?.let { days ->
            binding.trashItemRetention.text = if (days <= 0) {
                context.getString(R.string.trash_expires_today)
            } else {
                AppLocaleResolver.quantityString(context, R.plurals.trash_expires_in_days, days, days)
            }
            // Strict comparison: 6 days is urgent, 7 days is not.
            val urgent = days < URGENT_DAYS
            binding.trashItemRetention.setBackgroundResource(
                if (urgent) R.drawable.bg_fig_trash_tag_urgent else R.drawable.bg_fig_trash_tag,
            )
            binding.trashItemRetention.setTextColor(
                context.getColor(
                    if (urgent) R.color.fig_trash_tag_urgent_text else R.color.fig_trash_tag_text,
                ),
            )
        }

        // Single-row actions, hidden in selection mode and disabled while mutating.
        val showActions = !selectionMode
        binding.trashItemPurge.visibility = if (showActions) View.VISIBLE else View.GONE
        binding.trashItemRestore.visibility = if (showActions) View.VISIBLE else View.GONE
        binding.trashItemPurge.isEnabled = !isMutating
        binding.trashItemRestore.isEnabled = !isMutating

        // Selection checkbox, shown only in selection mode.
        binding.trashItemCheck.visibility = if (selectionMode) View.VISIBLE else View.GONE
        binding.trashItemCheck.setImageResource(
            if (item.id in selectedIds) R.drawable.ic_fig_home_select_checked
            else R.drawable.ic_fig_home_select_unchecked,
        )

        // fontScale-conditional layout for the action stack.
        holder.configureLayout(shouldStack = context.resources.configuration.fontScale >= STACK_ACTIONS_FONT_SCALE && !selectionMode)

        binding.trashItemPurge.setOnClickListener { onPurge(item) }
        binding.trashItemRestore.setOnClickListener { onRestore(item) }
        // Row taps toggle selection only in selection mode and not while mutating; outside that
        // the listener is cleared so the row does not intercept clicks.
        binding.root.isClickable = selectionMode && !isMutating
        binding.root.setOnClickListener(
            if (selectionMode && !isMutating) ({ _: View -> onToggleSelect(item) }) else null,
        )
    }

    class VH(val binding: ItemFigTrashBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * This snapshot is taken once from the freshly inflated row and is the base every layout
         * is rebuilt from, so stacked changes never accumulate.
         */
        private val inlineConstraints: ConstraintSet = ConstraintSet().apply {
            clone(binding.root)
            for (i in 0 until binding.root.childCount) {
                // Ignoring visibility keeps `applyTo` from overwriting the visibilities set in
                // `onBindViewHolder`.
                setVisibilityMode(binding.root.getChildAt(i).id, ConstraintSet.VISIBILITY_MODE_IGNORE)
            }
        }
        /**
         * Null until the first call, so the first bind always applies a layout.
         */
        private var stacked: Boolean? = null

        /**
         * Switches the row between the inline layout and the stacked layout, where the actions
         * sit beneath the device status and the title and meta may wrap to two lines.
         *
         * Short-circuits when the effective layout has not changed.
         */
        fun configureLayout(shouldStack: Boolean) {
            // Recycled holders keep their last layout, so only a change of mode rebuilds and
            // reapplies constraints.
            if (this.stacked == shouldStack) return
            val set = ConstraintSet().apply {
                clone(inlineConstraints)
                if (shouldStack) {
                    connect(R.id.trashItemTitle, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, dp(12))
                    clear(R.id.trashItemDeviceStatus, ConstraintSet.BOTTOM)
                    // The actions' old top link is cleared before pinning them below the device
                    // status, so the two top constraints do not conflict.
                    clear(R.id.trashItemActions, ConstraintSet.TOP)
                    connect(
                        R.id.trashItemActions, ConstraintSet.TOP,
                        R.id.trashItemDeviceStatus, ConstraintSet.BOTTOM, dp(8),
                    )
                    connect(R.id.trashItemActions, ConstraintSet.START, R.id.trashItemTitle, ConstraintSet.START)
                    connect(R.id.trashItemActions, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, dp(9))
                    // A bias of 1.0 pushes the actions to the end side between the title start and
                    // the parent end.
                    setHorizontalBias(R.id.trashItemActions, 1.0f)
                    clear(R.id.trashItemTypeIcon, ConstraintSet.BOTTOM)
                    connect(R.id.trashItemTypeIcon, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, dp(9))
                }
            }
            // Line limits are set alongside the constraints, so they stay in step with the current
            // layout.
            binding.trashItemTitle.maxLines = if (shouldStack) 2 else 1
            binding.trashItemMeta.maxLines = if (shouldStack) 2 else 1
            set.applyTo(binding.root)
            this.stacked = shouldStack
        }

        private fun dp(value: Int): Int =
            (value * binding.root.resources.displayMetrics.density).toInt()
    }

    private companion object {
        // Remaining days below this render the urgent tag style.
        private const val URGENT_DAYS = 7
        private const val STACK_ACTIONS_FONT_SCALE = 1.3f
    }
}
