/*
 * Opens the subscription and device-benefits screens and waits for the expected strings. For a
 * signed-in user with no purchase, both screens show the unpaid summary and the device screen
 * shows an empty membership. With nobody signed in, the device screen shows its failure message.
 * The backend is set up once per class, and TestSignIn.launch runs before each test.
 */
package com.bravavio.aiows.android.subscription.view

import android.app.Activity
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionScreensTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Before
    fun launch() = TestSignIn.launch()

    /**
     * Resolves the string resource first, then polls the TextView until its text equals it
     * exactly; the wait message quotes the wanted text.
     */
    private fun Activity.awaitText(id: Int, expected: Int): String {
        val want = getString(expected)
        return TestSignIn.await("\"$want\" on screen") { findViewById<TextView>(id).text.toString().takeIf { it == want } }
    }

    /** A signed-in user who bought nothing: the subscription and device-benefits screens show no paid plan. */
    @Test
    fun subscriptionAndDeviceBenefitsShowUnpaid() {
        TestSignIn.byEmail("jon@example.com")
        val subscription = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        subscription.awaitText(R.id.paidSubscriptionSummary, R.string.subscription_paid_none)

        val benefits = Robolectric.buildActivity(DeviceBenefitsActivity::class.java).setup().get()
        benefits.awaitText(R.id.paidSummary, R.string.subscription_paid_none)
        benefits.awaitText(R.id.message, R.string.device_membership_empty)
    }

    /** With nobody signed in the device benefits cannot be read and the screen says so. */
    @Test
    fun deviceBenefitsSignedOutShowFailure() {
        // There is no sign-in before this screen opens, so the benefits read has no account.
        val benefits = Robolectric.buildActivity(DeviceBenefitsActivity::class.java).setup().get()
        benefits.awaitText(R.id.message, R.string.device_membership_failed)
    }
}
