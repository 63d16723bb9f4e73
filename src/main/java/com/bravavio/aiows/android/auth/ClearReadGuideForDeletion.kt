/*
 * Gets the AccountReadGuideSync instance for the app context and calls its clearForDeletion with
 * the stored previousUserId.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.home.data.AccountReadGuideSync

internal class ClearReadGuideForDeletion(
    private val appContext: Context,
    private val previousUserId: String,
) {
    suspend operator fun invoke() {
        AccountReadGuideSync.get(appContext).clearForDeletion(previousUserId)
    }
}
