/*
 * One match: segment index, start inclusive and end exclusive.
 */
package com.bravavio.aiows.android.trans.edit

data class TranscriptReplacementHit(
    val segment: Int,
    val start: Int,
    val end: Int
)
