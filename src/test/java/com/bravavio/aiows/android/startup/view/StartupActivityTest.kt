package com.bravavio.aiows.android.startup.view

import android.content.Intent
import android.os.Looper
import com.bravavio.aiows.android.HeraApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupActivityTest {

    /** The start: the manifest's application and launcher; a first install with no session goes to the welcome screen. */
    @Test
    fun firstInstallLaunchOpensWelcome() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is HeraApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(StartupActivity::class.java, launch).setup().get()
        var next: Intent? = null
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(activity).nextStartedActivity
            if (next != null) break
            Thread.sleep(20)
        }
        assertEquals(FirstInstallWelcomeActivity::class.java.name, next?.component?.className)
    }
}
