/*
 * Decides whether a return to the list should reveal a new top card, by comparing the top card's
 * key from when the list was hidden with the current one.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.home.filter.CardFilterQuery

object HomeReturnRevealPolicy {

    const val ARMED_INTERVAL_MS: Long = 8_000L

    /**
     * 仅在降序查询中，隐藏时的顶部卡与当前顶部卡都存在且不同，
     * 并且隐藏时的顶部卡仍在列表中时，才展示新的顶部。
     */
    fun revealsTop(
        query: CardFilterQuery,
        topWhenHidden: String?,
        currentTop: String?,
        hiddenTopStillListed: Boolean,
    ): Boolean {
        if (query.order != CardFilterQuery.Order.DESC) return false
        // For example, hidden top "a" and current top "b" give true if "a" is still listed, and
        // false if "a" is gone.
        return topWhenHidden != null &&
            currentTop != null &&
            currentTop != topWhenHidden &&
            hiddenTopStillListed
    }
}
