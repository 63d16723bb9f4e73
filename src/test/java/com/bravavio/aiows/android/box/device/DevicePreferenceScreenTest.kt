/*
 * Drives the device settings page and the retention page it opens, under Robolectric, against a
 * local backend whose origin is set once for the class. The test binds a recorder and waits for
 * the import row to be enabled. It follows the intent that row starts into
 * DeviceRecordingRetentionActivity, picks delete, saves and confirms the dialog. It then builds a
 * fresh settings page to check that the saved choice shows on the row. The order matters: the
 * retention page is built from the captured intent, and the second settings page is read only
 * after the first page is finishing.
 */
package com.bravavio.aiows.android.box.device

import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The recorder's import preferences as device settings opens them (its import row): the
 * deletion after import, once confirmed and saved, is what the settings row shows afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class DevicePreferenceScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Runs once before any test in the class and points ApiOrigin at loopback on the port
            // BackendStandIn.start returns, so the pages' network calls in this class go to that
            // backend.
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun importRowOpensThePreferencesAndShowsTheSavedChoice() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:D1", name = "Hera_EED1")
        RecorderOnAir.bindOnScreen(recorder, "clip.prefs@example.com")

        val settings = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        val row = settings.findViewById<View>(R.id.automatic_import_row)
        // Waits for the row to be enabled before clicking it, so the click lands on a row that can
        // act.
        RecorderOnAir.await("the import row") { row.isEnabled }
        row.performClick()
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(DeviceRecordingRetentionActivity::class.java.name, next.component?.className)
        // The retention page is built from the captured intent, so it gets whatever extras the
        // settings row put in it.
        val page = Robolectric.buildActivity(DeviceRecordingRetentionActivity::class.java, next).setup().get()
        page.findViewById<View>(R.id.option_delete).performClick()
        page.findViewById<View>(R.id.save_settings).performClick()
        RecorderOnAir.await("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.primary_button).performClick()
        // The page finishing marks the confirmed save as done; only then is a new settings page
        // built to read it back.
        RecorderOnAir.await("saved") { page.isFinishing }

        val again = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        val state = again.findViewById<TextView>(R.id.tv_automatic_import_state)
        val delete = again.getString(R.string.recording_import_delete)
        // Uses endsWith rather than equality, so the row's text may carry more before the delete
        // label.
        RecorderOnAir.await("the saved choice on the row") { state.text.toString().endsWith(delete) }
    }
}
