/*
 * One result with candidate alternatives, end time and language, all nullable.
 */
package com.bravavio.aiows.android.common.google.network.bean

data class Result(
    val alternatives: List<Alternative>? = null,
    val resultEndTime: String? = null,
    val languageCode: String? = null,
)
