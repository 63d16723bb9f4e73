/*
 * Invoking this walks the owner set in iteration order and calls LongRecordingReviews.clearOwner
 * once per owner; an empty set does nothing.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews

internal class ClearLongRecordingReviewOwners(
    private val owners: Set<String>,
    private val appContext: Context,
) {
    /** 清空各 owner 的长录音复核记录。 */
    suspend operator fun invoke() {
        // A throw for one owner ends the loop, so later owners stay uncleared.
        owners.forEach { owner -> LongRecordingReviews.clearOwner(appContext, owner) }
    }
}
