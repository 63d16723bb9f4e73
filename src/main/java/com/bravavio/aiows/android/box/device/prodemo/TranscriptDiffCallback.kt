/*
 * Gives DiffUtil what it needs to update RecyclerView rows between two transcript card lists.
 * Cards are paired by identity first, then compared by content.
 */
package com.bravavio.aiows.android.box.device.prodemo

import androidx.recyclerview.widget.DiffUtil
import com.bravavio.aiows.android.trans.bean.AudioCardTask

class TranscriptDiffCallback internal constructor(
    private val previous: List<AudioCardTask.Card>,
    private val incoming: List<AudioCardTask.Card>,
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = previous.size

    override fun getNewListSize(): Int = incoming.size

    /**
     * A card counts as the same item only if both index and beginTime match; otherwise the old
     * card is removed and the new one inserted.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return previous[oldItemPosition].index == incoming[newItemPosition].index &&
            previous[oldItemPosition].beginTime == incoming[newItemPosition].beginTime
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Uses Card equality, so any difference that equality checks causes that row to rebind.
        return previous[oldItemPosition] == incoming[newItemPosition]
    }
}
