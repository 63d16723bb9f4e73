package com.bravavio.aiows.android.upgrade

import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.home.view.AboutHeraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUpgradeCheckTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Before
    fun launch() = TestSignIn.launch()

    /**
     * About's "check for update" on a phone without the Play Store (nor a browser): the app counts an
     * unknown installer as Play, Play's in-app update answers that the store is missing, the store
     * listing cannot be opened either, and the user is told the store is unreachable.
     */
    @Test
    fun aboutCheckWithoutPlayStoreSaysStoreUnreachable() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).checkActivities(true)
        val about = Robolectric.buildActivity(AboutHeraActivity::class.java).setup().windowFocusChanged(true).get()
        assertTrue(StoreUpdatePlatformProvider.platform.isAvailable(about))
        about.findViewById<View>(R.id.btn_check_update).performClick()
        val answer = TestSignIn.await("the check's answer") {
            ShadowToast.getTextOfLatestToast()?.toString()?.takeIf { it != app.getString(R.string.checking_update) }
        }
        assertEquals(app.getString(R.string.store_update_unreachable), answer)
    }
}
