package com.bravavio.aiows.android.common.telemetry

import android.os.Looper
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.home.view.PrivacyLegalActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.subscription.view.SubscriptionActivity
import com.google.android.material.materialswitch.MaterialSwitch
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Usage events reach the server while the usage-statistics switch on the privacy screen is on, and stop when it is off. */
@RunWith(RobolectricTestRunner::class)
class UsageTelemetryTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private fun paywallViews() = synchronized(BackendStandIn.telemetryReceived) {
        BackendStandIn.telemetryReceived.count { it.get("event_name")?.asString == "paywall_viewed" }
    }

    @Test
    fun paywallViewIsReportedUntilTheUserSwitchesUsageStatisticsOff() {
        TestSignIn.onboarded("usage@example.com")
        TestSignIn.online(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(SubscriptionActivity::class.java).setup()
        TestSignIn.waitFor("the paywall view at the server", stepMs = 50) { paywallViews() == 1 }

        val privacy = Robolectric.buildActivity(PrivacyLegalActivity::class.java).setup().get()
        val usageStats = privacy.findViewById<MaterialSwitch>(R.id.switchUsageStats).apply { assertEquals(true, isChecked) }
        // A view still waiting for the flush is dropped by switching off, even when switched on again.
        Robolectric.buildActivity(SubscriptionActivity::class.java).setup()
        usageStats.performClick()
        usageStats.performClick()
        usageStats.performClick()
        Robolectric.buildActivity(SubscriptionActivity::class.java).setup()
        // Longer than the reporter's 3 s flush delay: nothing more is sent.
        val end = System.currentTimeMillis() + 4_500
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        assertEquals(1, paywallViews())
    }
}
