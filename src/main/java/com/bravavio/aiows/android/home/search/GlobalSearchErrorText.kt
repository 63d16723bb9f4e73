/*
 * Maps a failed search outcome to a message resource, checking offline before any error code so an
 * offline failure always gets the offline text.
 */
package com.bravavio.aiows.android.home.search

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

object GlobalSearchErrorText {

    @StringRes
    fun of(failure: GlobalSearchRepository.Outcome.Failed): Int = when {
        failure.offline -> R.string.search_failed_offline
        failure.code == "search/query-empty" -> R.string.search_failed_query_empty
        failure.code == "validation/invalid-params" -> R.string.search_failed_generic
        else -> R.string.search_failed_generic
    }
}
