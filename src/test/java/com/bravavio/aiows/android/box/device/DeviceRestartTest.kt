/*
 * Simulates a process restart under Robolectric. A recorder is bound and connected; then the pages
 * are closed, the link is dropped and the static singletons of BleDeviceManager and
 * RecordingManager are cleared by reflection. The app is launched again through its launcher
 * intent into StartupActivity, and the HomeActivity it starts is built. The test then waits for a
 * BleDeviceManager to reach CONNECTED. Finally it checks that this manager is a new object and
 * that the recorder saw the stored key in exactly two messages with that prefix.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.startup.view.StartupActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A recorder the account holds is reconnected by the app itself once the app starts again. */
@RunWith(RobolectricTestRunner::class)
class DeviceRestartTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Sets the backend origin once for the class, on the port BackendStandIn.start
            // returns.
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun aBoundRecorderIsReconnectedWhenTheAppStartsAgain() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:41", name = "Hera_EE41")
        RecorderOnAir.bindOnScreen(recorder, "clip.restart@example.com")
        val before = BleDeviceManager.getInstance(app)
        RecorderOnAir.await("connected") { before.connectionState.value == ConnectionState.CONNECTED }
        // Read before the teardown, so the messages after the restart can be matched against the
        // key the recorder held while bound.
        val key = recorder.storedKey

        // The process ends: its pages close, its link to the recorder drops and the device managers it held go with it.
        RecorderOnAir.closePages()
        before.disconnectDevice()
        RecorderOnAir.await("the link gone") { !before.isConnected() }
        // Nulls the static fields by name, so the next getInstance builds new managers; a renamed
        // field makes getDeclaredField throw and fails the test.
        listOf(BleDeviceManager::class.java to "instance", RecordingManager::class.java to "INSTANCE").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }

        TestSignIn.online(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val startup = Robolectric.buildActivity(StartupActivity::class.java, launch).setup().get()
        var home: android.content.Intent? = null
        // Keeps the first non-null intent, because reading nextStartedActivity removes it and a
        // later poll would return null.
        RecorderOnAir.await("the start routed") { home = home ?: shadowOf(startup).nextStartedActivity; home != null }
        assertEquals(HomeActivity::class.java.name, home!!.component?.className)
        Robolectric.buildActivity(HomeActivity::class.java, home).setup()
        RecorderOnAir.await("reconnected") { BleDeviceManager.peekInstance()?.connectionState?.value == ConnectionState.CONNECTED }
        // A different object proves the reconnect came from a manager created after the restart.
        assertNotSame(before, BleDeviceManager.peekInstance())
        // Exactly two messages carry the same key, so the reconnect reused the key stored before
        // the restart.
        assertEquals(listOf("APP&SK&$key", "APP&SK&$key"), recorder.heard.filter { it.startsWith("APP&SK&") })
    }
}
