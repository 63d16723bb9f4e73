/*
 * Lists journal cards for the captured upload owner, leaving out cards with a completed source,
 * and returns an empty list when no ownership is captured.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context

import com.bravavio.aiows.android.upload.OwnedAudioUpload

private fun visiblePending(context: Context): List<PendingPhoneCard> {
    val ownership = OwnedAudioUpload.capture(context) ?: return emptyList()
    val visible = PendingPhoneCards.journal(context)
        .entries(ownership.ownerFingerprint)
        .filterNot { it.completedSource }
    // Checked after reading, so entries read under a stale owner are not returned.
    PendingPhoneCards.requireCurrent(context, ownership)
    return visible
}
