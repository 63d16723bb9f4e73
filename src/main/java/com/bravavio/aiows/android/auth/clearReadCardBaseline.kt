package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.home.data.ReadCardStore

/** Clears the read-card baseline stored for [previousUserId]. */
internal fun clearReadCardBaseline(appContext: Context, previousUserId: String) {
    // Only the baseline belonging to this owner is removed, with no other owner touched.
    ReadCardStore.clearBaselineForOwner(appContext, previousUserId)
}
