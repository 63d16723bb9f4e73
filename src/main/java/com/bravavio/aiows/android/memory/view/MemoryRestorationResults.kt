package com.bravavio.aiows.android.memory.view

import androidx.lifecycle.ViewModel
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.memory.network.bean.ContactBean

/**
 * Contacts restored from the removed-people sheet, held at activity scope with the account token
 * of the restore, until a contacts page shows them again.
 */
class MemoryRestorationResults : ViewModel() {

    private val restored = LinkedHashMap<String, Pair<AccountEpochToken, ContactBean>>()

    fun record(token: AccountEpochToken, contact: ContactBean) {
        restored[contact.cardId] = token to contact
    }

    fun forget(cardId: String) {
        restored.remove(cardId)
    }

    /** The restored contacts still pending; entries of another account are dropped. */
    fun pending(isCurrent: (AccountEpochToken) -> Boolean): List<ContactBean> {
        restored.values.removeAll { !isCurrent(it.first) }
        return restored.values.map { it.second }
    }

    /**
     * A page returned some contacts: those are no longer pending. When the listing read from the
     * first page to its end and [allowRestoredMemberMissing] is set, the ones it never returned are
     * dropped too. Returns the contacts still pending.
     */
    fun acknowledgePage(
        returnedCardIds: Set<String>,
        hasNextPage: Boolean,
        isInitialPage: Boolean,
        allowRestoredMemberMissing: Boolean,
        isCurrentResult: (AccountEpochToken) -> Boolean,
    ): List<ContactBean> {
        restored.keys.removeAll(returnedCardIds)
        if (allowRestoredMemberMissing && isInitialPage && !hasNextPage) restored.clear()
        return pending(isCurrentResult)
    }
}
