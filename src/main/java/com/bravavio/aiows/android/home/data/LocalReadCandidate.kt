package com.bravavio.aiows.android.home.data

/**
 * One of the owner's cards as seen locally before the account's cloud read state is initialized:
 * its creation time, whether it reads as read here and whether the user opened it here.
 */
data class LocalReadCandidate(
    val id: String,
    val createdAtMs: Long?,
    val read: Boolean,
    val explicitlyRead: Boolean,
)
