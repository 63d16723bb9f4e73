package com.bravavio.aiows.android.trash.adapter

/**
 * One row of the deleted-items list, UI-ready.
 *
 * @param id stable row id
 * @param title display title
 * @param meta secondary line; hidden when null or blank
 * @param remainingDays auto-purge countdown in whole days; values <= 0 render the
 *   "expires today" copy, `null` hides the tag.
 * @param isChat `false` -> card row, `true` -> chat row
 * @param deviceStatusRes non-null = show this status text on a card row; `null` = no status.
 */
data class TrashUiItem(
    val id: String,
    val title: String,
    val meta: String?,
    val remainingDays: Int?,
    val isChat: Boolean,
    val deviceStatusRes: Int? = null,
)
