package com.bravavio.aiows.android.gift

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.auth.TestSignIn.waitFor
import com.bravavio.aiows.android.home.view.ChatHostActivity
import com.bravavio.aiows.android.home.view.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The new-customer gift on a new account against the backend stand-in: home's entry, the chat's gift dialog. */
@RunWith(RobolectricTestRunner::class)
class NewCustomerGiftTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private fun giftDialog(): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.gift_claim) != null }

    /** A new account opens the gift from home's entry and claims it in the chat: received, with its balance; home's entry is gone then. */
    @Test
    fun claimFromHomesEntry() {
        val app = RuntimeEnvironment.getApplication()
        TestSignIn.onboarded("gift@example.com")
        val homeScreen = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup()
        val home = homeScreen.get()
        val entry = await("home's gift entry", stepMs = 50) { home.findViewById<View>(R.id.home_gift_entry)?.takeIf { it.isShown } }
        entry.findViewById<View>(R.id.gift_open).performClick()
        val open = shadowOf(home).nextStartedActivity
        assertEquals(ChatHostActivity::class.java.name, open.component?.className)
        homeScreen.pause().stop()

        val chatScreen = Robolectric.buildActivity(ChatHostActivity::class.java, open).setup()
        // The AI disclosure comes first (the choice is kept for the app's run), then the chat opens the gift.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.primary_button)?.performClick()
        val dialog = await("the gift dialog", stepMs = 50) { giftDialog() }
        assertEquals(app.getString(R.string.gift_title), dialog.findViewById<TextView>(R.id.gift_title).text.toString())
        dialog.findViewById<View>(R.id.gift_claim).performClick()
        waitFor("the gift received", stepMs = 50) {
            dialog.findViewById<TextView>(R.id.gift_title).text.toString() == app.getString(R.string.gift_success) &&
                dialog.findViewById<TextView>(R.id.gift_balance).text.toString() == "40"
        }
        assertEquals(app.getString(R.string.gift_received), dialog.findViewById<TextView>(R.id.gift_subtitle).text.toString())
        dialog.findViewById<View>(R.id.gift_claim).performClick()
        chatScreen.pause().stop().destroy()

        homeScreen.restart().resume()
        waitFor("home's gift entry gone", stepMs = 50) { entry.visibility == View.GONE }
    }
}
