package com.bravavio.aiows.android.voiceprint.view

import com.bravavio.aiows.android.auth.TestSignIn
import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.voiceprint.VoiceprintSettingsStore
import com.bravavio.aiows.android.memory.network.MemoryResult
import java.io.File
import java.time.Duration
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VoiceprintActivitiesTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun contactsRecognition(): Boolean? =
        (TestSignIn.onIo(stepMs = 50) { VoiceprintSettingsStore.load().await() } as MemoryResult.Success).data.recognizeContactsEnabled

    private fun consentScreen(mode: ContactsRecognitionConsentActivity.Mode) =
        Robolectric.buildActivity(ContactsRecognitionConsentActivity::class.java, ContactsRecognitionConsentActivity.intent(app, mode)).setup()

    /**
     * Enrolment: the consent is accepted, a reading of nine seconds is recorded and submitted, and
     * the management screen then shows the reading as recorded.
     */
    @Test
    fun readingIsRecordedSubmittedAndShownAsEnrolled() {
        TransFixture.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(VoiceprintRecordActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.primary_button)?.performClick()

        activity.findViewById<View>(R.id.btn_record_toggle).performClick()
        // The microphone's output: the shadow recorder writes no file of its own.
        File(app.cacheDir, "voiceprint-reading.m4a").writeBytes(ByteArray(160_000) { (it % 97).toByte() })
        // The recorder times the take by the wall clock: nine seconds pass for real.
        repeat(90) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        activity.findViewById<View>(R.id.btn_record_toggle).performClick()
        assertTrue(activity.findViewById<View>(R.id.btn_submit).isShown)

        activity.findViewById<View>(R.id.btn_submit).performClick()
        await("the enrolment") { activity.findViewById<View>(R.id.success_panel).takeIf { it.isShown } }

        val manage = Robolectric.buildActivity(VoiceprintManageActivity::class.java).setup().get()
        val status = manage.findViewById<TextView>(R.id.tv_self_status)
        // The summary shows what the screen knew before the server's answer first; the answer says recorded.
        await("the voiceprint summary") { status.text.toString().takeIf { it.startsWith(app.getString(R.string.voiceprint_reading_recorded)) } }
    }

    /** A take stopped before eight seconds is thrown away with the too-short hint, and nothing is sent. */
    @Test
    fun aTakeShorterThanEightSecondsIsDiscarded() {
        TransFixture.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(VoiceprintRecordActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.primary_button)?.performClick()
        activity.findViewById<View>(R.id.btn_record_toggle).performClick()
        File(app.cacheDir, "voiceprint-reading.m4a").writeBytes(ByteArray(16_000) { 1 })
        activity.findViewById<View>(R.id.btn_record_toggle).performClick()

        assertEquals(app.getString(R.string.voiceprint_error_too_short), activity.findViewById<TextView>(R.id.tv_error_hint).text.toString())
        assertEquals(VoiceprintRecordActivity.Stage.IDLE, activity.stage)
        assertFalse(File(app.cacheDir, "voiceprint-reading.m4a").exists())
    }

    /** Contacts recognition turns on only once both acknowledgments are ticked, and off with one. */
    @Test
    fun contactsRecognitionNeedsBothAcknowledgmentsToEnableAndOneToDisable() {
        TransFixture.signIn()
        val enable = consentScreen(ContactsRecognitionConsentActivity.Mode.ENABLE).get()
        val primary = enable.findViewById<View>(R.id.btn_primary)
        enable.findViewById<View>(R.id.ack_first).performClick()
        assertFalse(primary.isEnabled)
        enable.findViewById<View>(R.id.ack_second).performClick()
        assertTrue(primary.isEnabled)
        primary.performClick()
        await("the consent to be saved") { enable.isFinishing.takeIf { it } }
        assertEquals(true, contactsRecognition())

        val disable = consentScreen(ContactsRecognitionConsentActivity.Mode.DISABLE).get()
        assertFalse(disable.findViewById<View>(R.id.btn_primary).isEnabled)
        disable.findViewById<View>(R.id.ack_first).performClick()
        disable.findViewById<View>(R.id.btn_primary).performClick()
        await("the change to be saved") { disable.isFinishing.takeIf { it } }
        assertEquals(false, contactsRecognition())
    }

    /** Both acknowledgments ticked before the screen is recreated (a rotation) still allow turning it on. */
    @Test
    fun bothAcknowledgmentsKeptAcrossARecreationStillEnableTheButton() {
        TransFixture.signIn()
        val controller = consentScreen(ContactsRecognitionConsentActivity.Mode.ENABLE)
        controller.get().findViewById<View>(R.id.ack_first).performClick()
        controller.get().findViewById<View>(R.id.ack_second).performClick()
        controller.recreate()
        assertTrue(controller.get().findViewById<View>(R.id.btn_primary).isEnabled)
    }
}
