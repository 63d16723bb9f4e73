package com.bravavio.aiows.android.home.view

import android.Manifest
import android.content.ComponentName
import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * A phone recording started from the home tab's mic: the foreground recorder service is started for
 * the signed-in account. (The capture itself needs the native MP3 encoder, which the JVM lacks.)
 */
@RunWith(RobolectricTestRunner::class)
class HomePhoneRecordingTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun micStartsTheRecorderForTheSignedInAccount() {
        val app = RuntimeEnvironment.getApplication()
        // What Android does for the app: the granted microphone, and the service that bindService reaches.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = Robolectric.buildService(PhoneRecordingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PhoneRecordingService::class.java), service.onBind(null))
        val userId = TestSignIn.onboarded("recorder@example.com")

        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup().get()
        TestSignIn.waitFor(stepMs = 50) { home.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME)?.isResumed == true }
        home.findViewById<View>(R.id.micButton).performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(PhoneRecordingService::class.java.name, start.component?.className)
        assertEquals("com.bravavio.aiows.android.action.PHONE_RECORDING_START", start.action)
        assertEquals(userId, start.getStringExtra("user_id"))
        assertEquals(AccountEpochGates.fingerprintFor(userId), start.getStringExtra("epoch_owner"))

        // The recorder is also bound (to follow it); then, signed out, the mic says so and starts nothing.
        assertEquals(null, shadowOf(app).nextStartedService.action)
        HybridAuthManager.getInstance(app).logoutAndRevokeSession()
        home.findViewById<View>(R.id.micButton).performClick()
        TestSignIn.waitFor(stepMs = 50) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.recording_quota_check_unavailable) }
        assertNull(shadowOf(app).nextStartedService)
    }
}
