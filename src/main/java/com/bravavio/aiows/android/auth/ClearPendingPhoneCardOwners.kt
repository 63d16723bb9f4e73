/*
 * Invoking this walks the owner set and clears each owner from the PendingPhoneCards journal; an
 * empty set does nothing.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.common.service.PendingPhoneCards

internal class ClearPendingPhoneCardOwners(
    private val owners: Set<String>,
    private val appContext: Context,
) {
    /** 清空各 owner 的待处理手机卡记录。 */
    suspend operator fun invoke() {
        // The journal is fetched again for each owner; a throw stops the remaining owners.
        owners.forEach { owner -> PendingPhoneCards.journal(appContext).clearOwner(owner) }
    }
}
