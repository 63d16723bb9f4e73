/*
 * Adapts HomeSnapshotDiff to RecyclerView's DiffUtil callback. Both lists are frozen into
 * HomeListSnapshot values at construction, and every size and comparison query is passed on to
 * that delegate.
 */
package com.bravavio.aiows.android.home.adapter

import androidx.recyclerview.widget.DiffUtil
import com.bravavio.aiows.android.home.bean.HomeCardTask

/**
 * Diff callback for the home card list.
 */
class HomeDiffCallback(
    oldList: List<HomeCardTask>,
    newList: List<HomeCardTask>,
) : DiffUtil.Callback() {

    /**
     * The delegate is built once per callback, so DiffUtil's repeated position queries all read
     * the same two snapshots.
     */
    private val delegate = HomeSnapshotDiff(
        HomeListSnapshot.freeze(oldList),
        HomeListSnapshot.freeze(newList),
    )

    override fun getOldListSize(): Int = delegate.oldListSize
    override fun getNewListSize(): Int = delegate.newListSize

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        delegate.areItemsTheSame(oldItemPosition, newItemPosition)

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        delegate.areContentsTheSame(oldItemPosition, newItemPosition)
}
