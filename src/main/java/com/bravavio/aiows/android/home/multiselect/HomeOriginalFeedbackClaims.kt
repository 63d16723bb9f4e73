/*
 * Holds the card ids currently claimed for one deletion account and reports each change through
 * change, with true for a claim and false for a release.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.box.filesync.DeviceDeletionAccount

internal class HomeOriginalFeedbackClaims(
    private val change: (Set<String>, DeviceDeletionAccount, Boolean) -> Unit
) {
    private var account: DeviceDeletionAccount? = null
    private var ids: Set<String> = emptySet()

    // Releases ids no longer claimed by the previous account and claims the new ones.
    fun update(ticket: HomeDeleteFeedbackPolicy.Ticket?, preparedIds: Set<String>) {
        val newAccount = ticket?.let {
            DeviceDeletionAccount(it.epoch.ownerFingerprint, it.epoch.generation)
        }
        val newIds = if (newAccount == null) emptySet() else preparedIds.toSet()
        val sameOwner = account == newAccount
        // With the same account only the differences move: old {a,b} and new {b,c} release {a} and
        // claim {c}. A new or null account releases every old id and claims every new one, with
        // the release reported first.
        val release = if (sameOwner) ids - newIds else ids
        val claim = if (sameOwner) newIds - ids else newIds
        account?.let { if (release.isNotEmpty()) change(release, it, false) }
        newAccount?.let { if (claim.isNotEmpty()) change(claim, it, true) }
        account = newAccount
        ids = newIds
    }
}
