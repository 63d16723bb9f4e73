/*
 * Clears translation checkpoints for previousUserId and turns a reported failure into an
 * exception.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.trans.translation.TranslationCheckpointStore

internal class ClearTranslationCheckpointOwner(
    private val appContext: Context,
    private val previousUserId: String,
) {
    suspend operator fun invoke() {
        // clearOwner returns a Boolean; check throws IllegalStateException on false, so the caller
        // sees the clear failed.
        check(TranslationCheckpointStore.clearOwner(appContext, previousUserId))
    }
}
