/*
 * Holds one confirmed deletion's id, owner and API origin; validated() checks every field and
 * returns this same ticket.
 */
package com.bravavio.aiows.android.home.multiselect

import java.util.UUID

data class HomeDeleteRetirementTicket(
    val id: String,
    val ownerFingerprint: String,
    val apiOrigin: String,
    val confirmedAtMillis: Long,
) {
    internal fun validated() = also {
        // The id must survive a UUID parse and print unchanged, so uppercase or unpadded forms are
        // rejected.
        require(UUID.fromString(id).toString() == id && confirmedAtMillis > 0L)
        HomeDeleteOwner(ownerFingerprint, apiOrigin).validated()
        require(HomeDeleteContext.canonicalOrigin(apiOrigin) == apiOrigin)
    }

    internal fun owner() = HomeDeleteOwner(ownerFingerprint, apiOrigin)
}
