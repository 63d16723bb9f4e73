/*
 * Wraps a global search result with a success flag and an optional error.
 */
package com.bravavio.aiows.android.common.network.bean

data class GlobalSearchResponse(
    val success: Boolean = false,
    val data: GlobalSearchData? = null,
    val error: Error? = null
)
