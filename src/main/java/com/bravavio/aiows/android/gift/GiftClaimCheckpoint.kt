/*
 * Abstracts storage of a gift claim's recovery state. pending and storePending map a boolean to
 * PENDING or NONE, so RETRY_FEEDBACK reads as not pending.
 */
package com.bravavio.aiows.android.gift

interface GiftClaimCheckpoint {
    fun pending(): Boolean = recovery() == GiftRecovery.PENDING
    fun recovery(): GiftRecovery
    fun saveRecovery(value: GiftRecovery): Boolean
    fun storePending(value: Boolean): Boolean {
        val next = if (value) GiftRecovery.PENDING else GiftRecovery.NONE
        return saveRecovery(next)
    }
}
