/*
 * bondOnly keeps only source 3 entries from deviceMac.
 */
package com.bravavio.aiows.android.trans.longrecording

data class LongRecordingReviewScope(
    val bondOnly: Boolean = false,
    val deviceMac: String? = null
)
