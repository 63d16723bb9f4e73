/*
 * Defines the row models of the flat Home card list as one sealed hierarchy, so an exhaustive when
 * over HomeCardTask must handle placeholder, pagination, footer, group header, empty-state and
 * card rows. getType turns backend item type strings into the Int types stored in Card.type, and
 * each Card keeps its backend CardVo, its local CardFileInfoEntity and its upload flags together
 * in one row.
 */
package com.bravavio.aiows.android.home.bean

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.filter.HomeDateGrouping

/**
 * Items of the flat Home card list.
 */
sealed class HomeCardTask {

    /**
     * Singleton placeholder rows.
     */
    data object ShimmerPlaceholder : HomeCardTask()
    data object FooterNoMoreData : HomeCardTask()

    /**
     * Pagination row: [loading] while the next page is in flight, [failed] once loading it failed.
     */
    data class Pagination(val loading: Boolean, val failed: Boolean, val showMore: Boolean = false) : HomeCardTask()

    data class FooterCard(val title: String = "") : HomeCardTask() {
        companion object {
            const val TYPE_AUDIO = 1
            const val TYPE_CHAT = 2
            const val TYPE_NOTE = 3
            const val TYPE_SUMMARIZED = 4
        }
    }

    /**
     * All fields except localPhoneHold are var, so flags such as recoveryInFlight can change in
     * place. Because this is a data class, a changed field also changes equals and hashCode.
     */
    data class Card(
        var title: String?,
        var cardItem: CardVo? = null,
        var desc: String?,
        var type: Int,
        var cardVo: CardVo?,
        var cardFileInfoEntity: CardFileInfoEntity?,
        var recoveryInFlight: Boolean = false,
        var ossUploadInFlight: Boolean = false,
        var uploadTerminalFailed: Boolean = false,
        var localImportedAtMs: Long? = null,
        val localPhoneHold: LocalPhoneHold? = null
    ) : HomeCardTask() {
        companion object {
            const val TYPE_AUDIO = 1
            const val TYPE_CHAT = 2
            const val TYPE_NOTE = 3
            const val TYPE_SUMMARIZED = 4
        }
    }

    /**
     * Carried by Card.localPhoneHold. linkedCardId stays null unless a value is passed.
     */
    data class LocalPhoneHold(
        val sessionId: String,
        val recordedAtMs: Long,
        val durationMs: Long,
        val reason: String?,
        val linkedCardId: String? = null
    )

    /**
     * Only one empty-state row is described at a time, and its Reason picks which case applies.
     */
    data class EmptyState(val reason: Reason) : HomeCardTask() {
        enum class Reason {
            LOADING,
            LOAD_FAILED,
            OFFLINE_FILTER,
            NO_RECORDINGS,
            NO_FILTER_RESULTS
        }
    }

    /**
     * count defaults to null, so a header can be built without a number.
     */
    data class GroupHeader(
        val bucket: HomeDateGrouping.Bucket,
        val count: Int? = null,
        val collapsed: Boolean = false
    ) : HomeCardTask()

    /**
     * These String keys are compared against the backend type by getType, and are separate from
     * the Int constants that share their names.
     */
    companion object {
        const val TYPE_AUDIO = "recording"

        const val TYPE_CHAT = "todo"

        const val TYPE_NOTE = "note"

        const val TYPE_SUMMARIZED = "transcript"

        const val TYPE_SUB_BOX = "transcript_box"

        /**
         * Maps a backend item type to a [Card] type.
         *
         * Todo items are shown as notes; unknown types fall back to [Card.TYPE_CHAT].
         * */
        fun getType(type: String) = when (type) {
            TYPE_AUDIO -> Card.TYPE_AUDIO
            TYPE_CHAT -> Card.TYPE_NOTE
            TYPE_NOTE -> Card.TYPE_NOTE
            // For example, getType("transcript_box") matches no branch, because TYPE_SUB_BOX is
            // not listed, so it returns Card.TYPE_CHAT, which is 2.
            TYPE_SUMMARIZED -> Card.TYPE_SUMMARIZED
            else -> Card.TYPE_CHAT
        }
    }
}
