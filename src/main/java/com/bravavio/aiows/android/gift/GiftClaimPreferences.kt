/*
 * Keeps gift recovery state in private shared preferences under the given key prefix, and writes
 * only through the account epoch gate using the held ticket.
 */
package com.bravavio.aiows.android.gift

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken

class GiftClaimPreferences(
    context: Context,
    private val key: String,
    private val ticket: AccountEpochToken?,
) : GiftClaimCheckpoint {
    private val gate = AccountEpochGates.get(context)
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun recovery(): GiftRecovery {
        // A stored boolean true also maps to PENDING, while unrecognised names and any other type
        // read as NONE.
        return when (val value = prefs.all["$key.pending"]) {
            is String -> GiftRecovery.entries.firstOrNull { it.name == value } ?: GiftRecovery.NONE
            true -> GiftRecovery.PENDING
            else -> GiftRecovery.NONE
        }
    }

    override fun saveRecovery(value: GiftRecovery): Boolean {
        val held = ticket ?: return false
        var saved = false
        // Returns true only when the gate accepted the ticket, ran the block and the synchronous
        // commit succeeded. A null ticket returns false before anything is written.
        return gate.commitIfCurrent(held) { saved = prefs.edit().putString("$key.pending", value.name).commit() } && saved
    }

    companion object {
        const val PREFS = "hera_new_customer_gift_v1"
        /**
         * Clears three keys under the fingerprint of userID without going through the epoch gate.
         */
        fun clearOwner(context: Context, userID: String): Boolean {
            val owner = AccountEpochGates.fingerprintFor(userID)
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("$owner.pending")
                .remove("$owner.home")
                .remove("$owner.prompt")
                .commit()
        }
    }
}
