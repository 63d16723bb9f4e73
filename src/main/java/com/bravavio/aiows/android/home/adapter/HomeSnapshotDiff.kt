/*
 * Tells DiffUtil how two home list snapshots differ: rows match by their HomeListSnapshot key, and
 * they count as unchanged when the rows are equal.
 */
package com.bravavio.aiows.android.home.adapter

import androidx.recyclerview.widget.DiffUtil
import com.bravavio.aiows.android.home.bean.HomeCardTask

internal class HomeSnapshotDiff(
    private val old: List<HomeCardTask>,
    private val next: List<HomeCardTask>
) : DiffUtil.Callback() {
    /**
     * Keys are computed once per diff, each with the row's index in its own list, so lookups
     * during diffing are plain list reads.
     */
    private val oldKeys = old.mapIndexed { index, row -> HomeListSnapshot.key(row, index) }
    private val nextKeys = next.mapIndexed { index, row -> HomeListSnapshot.key(row, index) }

    override fun getOldListSize(): Int = old.size

    override fun getNewListSize(): Int = next.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldKeys[oldItemPosition] == nextKeys[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        old[oldItemPosition] == next[newItemPosition]
}
