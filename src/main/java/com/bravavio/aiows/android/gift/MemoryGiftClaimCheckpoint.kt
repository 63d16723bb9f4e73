/*
 * Keeps recovery state in a field, so it is lost with the instance and every save reports success.
 */
package com.bravavio.aiows.android.gift

class MemoryGiftClaimCheckpoint : GiftClaimCheckpoint {
    private var value = GiftRecovery.NONE
    override fun recovery(): GiftRecovery = value
    override fun saveRecovery(value: GiftRecovery): Boolean { this.value = value; return true }
}
