package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.home.guide.HomeRecordActionsGuideStore

/** Clears home-record guide state for [previousUserId]. */
internal fun clearHomeRecordGuideForOwner(previousUserId: String) {
    // Only the given owner's guide state is cleared, so other owners' state stays.
    HomeRecordActionsGuideStore.get().clearForOwner(previousUserId)
}
