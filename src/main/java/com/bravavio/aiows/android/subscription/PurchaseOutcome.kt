package com.bravavio.aiows.android.subscription

/**
 * Cancelled, AlreadyOwned and IdentityMismatch carry no message; only Failure carries one.
 */
sealed class PurchaseOutcome {
    /**
     * paidActive reports whether a paid subscription is active after the purchase completes.
     */
    data class Success(val paidActive: Boolean) : PurchaseOutcome()
    data object Cancelled : PurchaseOutcome()
    data object AlreadyOwned : PurchaseOutcome()

    /** The purchase belongs to a different account than the current user. */
    data object IdentityMismatch : PurchaseOutcome()
    data class Failure(val message: String) : PurchaseOutcome()
}
