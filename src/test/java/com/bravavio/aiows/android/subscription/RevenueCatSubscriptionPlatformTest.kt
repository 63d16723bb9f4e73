package com.bravavio.aiows.android.subscription

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RevenueCatSubscriptionPlatformTest {

    @Test
    fun billingStandInAnswersUnpaidAndListsOffers() {
        val platform = RevenueCatSubscriptionPlatform()
        platform.configure(RuntimeEnvironment.getApplication(), "user-1")

        var paid: Boolean? = null
        platform.isEntitlementActive { paid = it }
        assertEquals(false, paid)

        var restored: PurchaseOutcome? = null
        platform.restorePurchases("user-1") { restored = it }
        assertEquals(PurchaseOutcome.Success(paidActive = false), restored)

        var offers: List<SubscriptionOffer>? = null
        // getOrThrow rethrows if the offerings result is a failure.
        platform.getOfferings { offers = it.getOrThrow() }
        assertEquals(4, offers!!.size)
    }
}
