/*
 * Checks how home's content follows the bound device. Each test binds a device through ApiClient
 * on the IO helper before HomeActivity is built, so the first load already sees it. It then polls
 * until the HomeFragment under the NAV_ID_HOME tag shows the state it checks. With the recorder
 * and a card of the current day, the fragment's mr20DayPreview appears and its highlights hold
 * that card, while the recordings list stops being visible. With the clip, the preview stays null
 * and gone, and the list stays visible.
 */
package com.bravavio.aiows.android.home.mr20

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.DeviceBindRequest
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
import com.bravavio.aiows.android.common.network.bean.TranscriptSegment
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.home.view.HomeFragment
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Home with an MR20 bound to the account shows the day preview of the day the server holds. */
@RunWith(RobolectricTestRunner::class)
class Mr20DayPreviewHomeTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * Unlike a visibility-aware walk, this one takes every TextView's text in child order whether
     * shown or not, so highlight titles count even before the preview is visible.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun homeShowsTheDayPreviewOfTheBoundRecordersDay() {
        TestSignIn.onboarded("mr20-home@example.com")
        // The card's meetingTime is now, so its meeting falls on the current day.
        val now = System.currentTimeMillis()
        TestSignIn.onIo(stepMs = 50) {
            // The bind and the card are awaited in one block, so both exist on the server before
            // home is built.
            ApiClient.apiService.bindDevice(DeviceBindRequest(device_type = 3, device_mac = "AA:BB:CC:DD:EE:20",
                device_name = "Hera_Bond_EE20", device_key = "0123456789abcdef")).await()
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("mr20-standup", "transcript", "Standup",
                Payload(info = InfoData(title = "Standup", digest = "About Standup", meetingTime = now),
                    transcriptSegments = listOf(TranscriptSegment(0, "Hello", 0, true, "A", 0))), recordingSource = 3)).await()
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(RuntimeEnvironment.getApplication())).setup().get()
        lateinit var fragment: HomeFragment
        // The fragment is captured into the lateinit var inside the poll, which ends only once its
        // mr20DayPreview exists, so fragment is assigned before any later read.
        TestSignIn.waitFor(stepMs = 50) {
            (home.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME) as? HomeFragment)?.also { fragment = it }?.mr20DayPreview != null
        }
        // preview is the binding's view, while mr20DayPreview polled above is the fragment's own
        // field.
        val preview = fragment.mBinding.mr20DayPreview
        TestSignIn.waitFor(stepMs = 50) { "Standup" in texts(preview.highlights) }
        // The day's recording sits in the day's timeline, inside the scrolled day content; the list gives way.
        assertEquals(listOf("mr20-standup"), (0 until preview.highlights.childCount).map { preview.highlights.getChildAt(it).tag })
        assertEquals(View.VISIBLE, preview.root.visibility)
        assertEquals(View.VISIBLE, preview.highlightCard.visibility)
        // Checking not VISIBLE accepts either GONE or INVISIBLE for the recordings list.
        assertFalse(fragment.mBinding.homeRecyclerView.visibility == View.VISIBLE)
    }

    @Test
    fun aBoundClipKeepsTheRecordingsList() {
        TestSignIn.onboarded("clip-home@example.com")
        TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.bindDevice(DeviceBindRequest(device_type = 1, device_mac = "AA:BB:CC:DD:EE:30",
                device_name = "Hera_EE30", device_key = "0123456789abcdef")).await()
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(RuntimeEnvironment.getApplication())).setup().get()
        lateinit var fragment: HomeFragment
        // The poll waits until the fragment's device manager reports the active device as
        // HERA_CLIP.
        TestSignIn.waitFor(stepMs = 50) {
            (home.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME) as? HomeFragment)?.also { fragment = it }
                ?.bleDeviceManager?.activeDeviceRef?.value?.type == DeviceType.HERA_CLIP
        }
        // For the clip, the preview root must reach GONE and the fragment's preview field stay
        // null, while the recordings list remains visible.
        TestSignIn.waitFor(stepMs = 50) { fragment.mBinding.mr20DayPreview.root.visibility == View.GONE }
        assertEquals(null, fragment.mr20DayPreview)
        assertEquals(View.VISIBLE, fragment.mBinding.homeRecyclerView.visibility)
    }
}
