/*
 * Reports whether the end of a grouped home list is hidden behind a collapsed header. That holds
 * only when the last GroupHeader is collapsed, belongs to the final bucket of
 * HomeDateGrouping.renderOrder for the current sort direction, and no Card follows it.
 */
package com.bravavio.aiows.android.home.util

import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.HomeDateGrouping

object HomeListPrefetchGate {
    fun tailBlockedByCollapsedGroup(
        items: List<HomeCardTask>,
        newestFirst: Boolean,
    ): Boolean {
        val tailHeaderIndex = items.indexOfLast { it is HomeCardTask.GroupHeader }.takeIf { it >= 0 }
            ?: return false
        val tailHeader = items[tailHeaderIndex] as HomeCardTask.GroupHeader
        if (!tailHeader.collapsed) return false
        if (tailHeader.bucket != HomeDateGrouping.renderOrder(newestFirst).last()) return false
        return items
            .drop(tailHeaderIndex + 1)
            .none { it is HomeCardTask.Card }
    }
}
