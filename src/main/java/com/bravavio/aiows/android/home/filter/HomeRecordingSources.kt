/*
 * Holds the source-type id sets used for filtering, maps each filter source to its label resource,
 * and turns a set of ids into a query string.
 */
package com.bravavio.aiows.android.home.filter

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

internal object HomeRecordingSources {
    val ALL = emptySet<Int>()
    val HERA = setOf(1, 2)
    val BAND = setOf(2, 3)

    @StringRes
    fun labelRes(source: CardFilterQuery.Source): Int = when (source) {
        CardFilterQuery.Source.ALL -> R.string.filter_source_all
        CardFilterQuery.Source.CARD -> R.string.filter_source_card
        CardFilterQuery.Source.BOND -> R.string.device_product_mr20
        CardFilterQuery.Source.PHONE -> R.string.filter_source_phone
        CardFilterQuery.Source.UNKNOWN -> R.string.filter_source_unknown
    }

    fun queryValue(sources: Set<Int>): String? {
        // Ids must lie in 1..32767; sorting makes {3, 1} give "1,3", and an empty set such as ALL
        // gives null.
        require(sources.all { it in 1 until 32768 })
        return sources.sorted().joinToString(",").takeIf(String::isNotEmpty)
    }
}
