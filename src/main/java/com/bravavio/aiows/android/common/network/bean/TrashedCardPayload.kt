/*
 * Holds a trashed card's optional info object, null when absent.
 */
package com.bravavio.aiows.android.common.network.bean

data class TrashedCardPayload(
    val info: TrashedCardInfo? = null,
)
