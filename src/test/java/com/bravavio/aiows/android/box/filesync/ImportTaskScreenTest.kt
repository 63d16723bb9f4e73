package com.bravavio.aiows.android.box.filesync

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.home.view.HomeFragment
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * During an import, home's summary bar opens the import task screen, which lists the
 * recorder's files with their state; its pause pauses the import and its continue resumes it, on
 * screen and in the task.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ImportTaskScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun theSummaryBarOpensTheImportWhosePauseAndContinueActOnIt() {
        val app = RuntimeEnvironment.getApplication()
        // Two short recordings, read over BLE; the recorder holds its uploads back for now, so the
        // import stays on its first file.
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:71", name = "Hera_EE71").apply {
            recordings.clear()
            recordings += RecorderDeviceStandIn.Recording("20250301", "REC_0930.opus", 60)
            recordings += RecorderDeviceStandIn.Recording("20250301", "REC_1415.opus", 45)
            unanswered = setOf("U")
        }
        val page = RecorderOnAir.bindOnScreen(recorder, "import.screen@example.com")
        val manager = BleDeviceManager.getInstance(app)
        RecorderOnAir.await("the clip bound and its control link ready") {
            manager.bindingProcessor.currentState(recorder.address)?.phase == DeviceBindingPhase.BOUND && manager.isControlLinkReady()
        }
        page.findViewById<View>(R.id.option_import_automatic).performClick()
        page.findViewById<View>(R.id.btn_primary).performClick()
        val repository = ImportTaskRepository.getInstance(app)
        RecorderOnAir.await("the first upload asked for") {
            repository.task.value?.phase == ImportTaskPhase.RUNNING && recorder.heard.any { it.startsWith("APP&U&") }
        }

        // Home shows the import on its summary bar; a tap opens the import task screen.
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup().get()
        val fragment = TestSignIn.await("home") { home.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME) as? HomeFragment }
        val bar = fragment.mBinding.homeTaskSummaryBar
        RecorderOnAir.await("the summary bar") { bar.isVisible }
        // The bar's card takes the tap.
        bar.getChildAt(0).performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(ImportTaskActivity::class.java.name, opened?.component?.className)
        val screen = Robolectric.buildActivity(ImportTaskActivity::class.java, opened).setup().get()
        val rows = screen.findViewById<LinearLayout>(R.id.file_list)
        fun states() = (0 until rows.childCount).map {
            rows.getChildAt(it).findViewById<TextView>(R.id.file_state).text.toString().substringBefore(" · ")
        }
        val importing = app.getString(R.string.import_task_file_importing)
        val waiting = app.getString(R.string.import_task_file_waiting)
        val done = app.getString(R.string.import_task_file_done)
        RecorderOnAir.await("the file rows") { states() == listOf(importing, waiting) }
        val pause = screen.findViewById<TextView>(R.id.btn_secondary)
        assertEquals(app.getString(R.string.import_task_action_pause), pause.text.toString())

        // Pause: the task is paused by the user; its file being read shows paused, and continue is offered.
        pause.performClick()
        val resume = screen.findViewById<TextView>(R.id.btn_primary)
        RecorderOnAir.await("the import paused") {
            repository.task.value?.phase == ImportTaskPhase.PAUSED_USER &&
                states() == listOf(app.getString(R.string.import_task_file_paused), waiting) &&
                resume.isVisible && resume.text.toString() == app.getString(R.string.import_task_action_continue)
        }

        // Continue: with the recorder answering again, the import resumes and both files are read.
        recorder.unanswered = emptySet()
        resume.performClick()
        RecorderOnAir.await("both files imported") {
            repository.task.value?.phase == ImportTaskPhase.COMPLETED && states() == listOf(done, done)
        }
        // Once home's success hold has released the task, the screen closes.
        RecorderOnAir.await("the task released and the screen closed") { repository.task.value == null && screen.isFinishing }
    }
}
