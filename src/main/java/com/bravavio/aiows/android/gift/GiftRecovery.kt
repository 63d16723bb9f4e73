/*
 * Recovery states kept by checkpoints; only PENDING counts as pending in GiftClaimCheckpoint.
 */
package com.bravavio.aiows.android.gift

enum class GiftRecovery { NONE, PENDING, RETRY_FEEDBACK }
