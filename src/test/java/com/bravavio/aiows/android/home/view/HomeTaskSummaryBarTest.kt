/*
 * Checks that the home tab's task summary bar follows a device import as it runs. The test binds a
 * recorder that holds 80 files and turns on auto-import for it under the account epoch's current
 * generation. It then opens home and waits for its fragment, records and stops on the device, and
 * polls the shared import task until it is past its first file. At that point the bar must be
 * visible with a title built from that task's position.
 */
package com.bravavio.aiows.android.home.view

import android.widget.TextView
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.box.filesync.ImportTaskPhase
import com.bravavio.aiows.android.box.filesync.ImportTaskRepository
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The home tab's task summary bar, fed by the header's device projection while a bound recorder's files are imported. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HomeTaskSummaryBarTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun theBarCountsTheRecordersImportWhileItRuns() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:41", name = "Hera_EE41")
        // Enough held recordings that the import (which ends once its files are done) outlasts the stopped recording's save.
        recorder.recordings += (1..80).map { RecorderDeviceStandIn.Recording("20250303", "REC_%04d.opus".format(it), 1) }
        // The epoch generation is read after this bind, so the setting below is stored under the
        // generation current at that point.
        RecorderOnAir.bindOnScreen(recorder, "home.summary@example.com")
        val epoch = AccountEpochGates.get(app).snapshot().generation
        // write must return true, or the test stops here before home opens.
        assertTrue(DeviceAutoImportStore.write(DeviceRef(recorder.address, DeviceType.HERA_CLIP), epoch, true))
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup().get()
        lateinit var fragment: HomeFragment
        // as? yields null until the fragment is attached, so the wait repeats; once it is found,
        // also stores it in the lateinit fragment read below.
        RecorderOnAir.await("the home tab") {
            (home.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME) as? HomeFragment)?.also { fragment = it } != null
        }
        val bar = fragment.mBinding.homeTaskSummaryBar
        // No import has started yet, so the bar starts hidden.
        assertTrue(!bar.isVisible)

        // A recording stops on the device: the app imports what the device holds, and the bar counts the files as it goes.
        val recording = RecordingManager.getInstance(app)
        // startRecording reports success as a Boolean, checked before waiting for isRecording to
        // turn true.
        assertTrue(recording.startRecording())
        RecorderOnAir.await("recording") { recording.isRecording.value }
        recording.stopRecording()
        val tasks = ImportTaskRepository.getInstance(app).task
        val title = bar.findViewById<TextView>(R.id.import_bar_title)
        RecorderOnAir.await("the bar counting the import") {
            val task = tasks.value
            // currentIndex > 0 means at least one file is done; the title gets the 1-based
            // position, so with currentIndex 3 of 80 files it is built from 4 and 80.
            task != null && task.phase == ImportTaskPhase.RUNNING && task.currentIndex > 0 && bar.isVisible &&
                title.text.toString() == app.getString(R.string.import_bar_importing_title, task.currentIndex + 1, task.files.size)
        }
        // More than one file shows the bar counted a batch, not a single file.
        assertTrue(tasks.value!!.files.size > 1)
    }
}
