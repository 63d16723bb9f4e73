/*
 * Gives each row of the global search list one sealed type, so a `when` over headers, chat hits,
 * recording hits and per-group errors can be exhaustive.
 */
package com.bravavio.aiows.android.home.search

import androidx.annotation.StringRes
import com.bravavio.aiows.android.common.network.bean.ChatSessionBean
import com.bravavio.aiows.android.common.network.bean.RecordingHitBean

/** 全局搜索列表项（分区 header / 对话命中 / 内容命中 / 组级错误）。 */
sealed interface GlobalSearchRow {
    /**
     * total may be null, so a header can be built without a count; loading defaults to false.
     */
    data class Header(
        val group: String,
        @StringRes val nameRes: Int,
        val total: Int?,
        val action: HeaderAction,
        val loading: Boolean = false,
    ) : GlobalSearchRow

    data class Chat(val session: ChatSessionBean) : GlobalSearchRow
    data class Recording(val hit: RecordingHitBean) : GlobalSearchRow
    data class GroupError(val group: String) : GlobalSearchRow

    enum class HeaderAction { NONE, VIEW_ALL, SHOW_LESS }
}
