/*
 * Exercises adding a second recorder and switching between bound recorders through the scan,
 * connect and device-management pages. tapOnScanPage switches a recorder on, finds its scan row by
 * address and taps connect. It confirms an extra dialog only when a control session already
 * exists. addOnScreen follows the started intent into DeviceConnectActivity and waits until the
 * new recorder is bound, active and has its control link ready. switchBack binds the first
 * recorder, switches it off, adds the second, optionally brings the first back and confirms the
 * switch on the device list. The tests check the binding phases, the active ref and the messages
 * shown when an addition or switch is refused.
 */
package com.bravavio.aiows.android.box.device

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * With two recorders bound, the device list switches the active device to the
 * other one, which the app then connects and verifies.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSwitchTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** The row of [list] whose [id] view shows [text]; the list is laid out first. */
    private fun rowShowing(list: RecyclerView, id: Int, text: String): View? {
        // Measures and lays out the list at a fixed 1080 by 1920, so rows get view holders;
        // positions without a laid-out holder give null, and mapNotNull drops them.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // Returns the first row whose view with the given id shows the text exactly, or null when
        // no row does or the adapter is missing.
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .firstOrNull { it.findViewById<TextView>(id)?.text?.toString() == text }
    }

    /** Adds [recorder] on the scan page and pairs it. */
    private fun addOnScreen(recorder: RecorderDeviceStandIn, manager: BleDeviceManager) {
        val scan = tapOnScanPage(recorder, manager)
        var next: Intent? = null
        // Keeps the first intent seen, since reading nextStartedActivity removes it from the
        // queue.
        RecorderOnAir.await("the connect page opened") { next = next ?: shadowOf(scan).nextStartedActivity; next != null }
        Robolectric.buildActivity(DeviceConnectActivity::class.java, next).setup()
        // All three must hold at once: BOUND in the binding processor, active by normalized MAC,
        // and the control link ready.
        RecorderOnAir.await("the second recorder bound and active") {
            manager.bindingProcessor.currentState(recorder.address)?.phase == DeviceBindingPhase.BOUND &&
                manager.activeDeviceRef.value?.normalizedMac == DeviceBindingState.normalizeMac(recorder.address) &&
                manager.isControlLinkReady()
        }
    }

    /** Switches [recorder] on, taps it on the scan page and, with a recorder connected, confirms the addition; returns the page. */
    private fun tapOnScanPage(recorder: RecorderDeviceStandIn, manager: BleDeviceManager): DeviceScanActivity {
        RecorderOnAir.switchOn(recorder)
        val scan = Robolectric.buildActivity(DeviceScanActivity::class.java).setup().get()
        val list = scan.findViewById<RecyclerView>(R.id.device_recycler_view)
        var row: View? = null
        RecorderOnAir.await("the second recorder listed") {
            // Relaid out on every poll, because rows that arrive after an earlier layout have no
            // view holder until the next one.
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            row = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
                .firstOrNull { it.findViewById<TextView>(R.id.tv_device_status).text.contains(recorder.address) }
            row != null
        }
        row!!.findViewById<View>(R.id.btn_connect).performClick()
        // With a session already active, the addition first asks for confirmation; without one,
        // the tap goes straight on.
        if (manager.currentDeviceControlSession() != null) {
            RecorderOnAir.await("the addition confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.primary_button).performClick()
        }
        return scan
    }

    /**
     * Binds [first], switches it off, adds [second] and, with [firstBackOn], switches [first] on again;
     * then taps the switch action of [first] on the device list and confirms it.
     */
    private fun switchBack(first: RecorderDeviceStandIn, second: RecorderDeviceStandIn, email: String, firstBackOn: Boolean): BleDeviceManager {
        RecorderOnAir.bindOnScreen(first, email)
        val manager = BleDeviceManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        RecorderOnAir.switchOff(first.address)
        // Waits for the link to drop, so the second recorder is added while the first is offline.
        RecorderOnAir.await("the first recorder gone") { manager.connectionState.value != ConnectionState.CONNECTED }
        addOnScreen(second, manager)
        // With firstBackOn false the first recorder stays off, which is the case the failing
        // switch test needs.
        if (firstBackOn) RecorderOnAir.switchOn(first)

        val page = Robolectric.buildActivity(DeviceManagementActivity::class.java).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.device_list)
        var row: View? = null
        // rowShowing takes the first row whose action shows the switch label; with the second
        // recorder active, the test expects that row to be the first recorder's.
        RecorderOnAir.await("the first recorder offered for switching") { row = rowShowing(list, R.id.action, page.getString(R.string.device_action_switch)); row != null }
        row!!.findViewById<View>(R.id.action).performClick()
        RecorderOnAir.await("the switch confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.primary_button).performClick()
        return manager
    }

    @Test
    fun aSecondRecorderIsAddedWhileTheFirstStaysConnectedAndBound() {
        val first = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:55", name = "Hera_EE55")
        RecorderOnAir.bindOnScreen(first, "clip.add@example.com")
        val manager = BleDeviceManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        // The first recorder's control link must be ready before the addition, so the confirmation
        // branch in tapOnScanPage is taken.
        RecorderOnAir.await("the first recorder connected") { manager.isControlLinkReady() }

        addOnScreen(RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:56", name = "Hera_EE56"), manager)

        // After the addition the first recorder is still BOUND; adding the second does not unbind
        // it.
        assertEquals(DeviceBindingPhase.BOUND, manager.bindingProcessor.currentState(first.address)?.phase)
        // The list may fill after the bind completes, so the count of 2 is awaited rather than
        // asserted at once.
        RecorderOnAir.await("both recorders on the account's list") { manager.boundDevices.value.size == 2 }
    }

    @Test
    fun anAdditionDuringAFirmwareUploadIsRefusedAndTheFirstRecorderKeepsItsLink() {
        val first = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:57", name = "Hera_EE57")
        RecorderOnAir.bindOnScreen(first, "clip.add.ota@example.com")
        val manager = BleDeviceManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        RecorderOnAir.await("the first recorder connected") { manager.isControlLinkReady() }
        // Marks a firmware upload in progress; the finally block clears it even when an assertion
        // fails.
        manager.setOtaInProgress(true)
        try {
            val scan = tapOnScanPage(RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:58", name = "Hera_EE58"), manager)
            val refused = scan.getString(R.string.device_switch_blocked_ota)
            RecorderOnAir.await("the refusal shown") { ShadowToast.getTextOfLatestToast() == refused }
            // Nothing was started, so the connect page never opened for the refused addition.
            assertNull(shadowOf(scan).nextStartedActivity)
            // The control session still points at the first recorder's normalized MAC.
            assertEquals(DeviceBindingState.normalizeMac(first.address), manager.currentDeviceControlSession()?.ref?.normalizedMac)
        } finally {
            manager.setOtaInProgress(false)
        }
    }

    @Test
    fun deviceListSwitchesToTheOtherBoundRecorder() {
        val first = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:51", name = "Hera_EE51")
        val manager = switchBack(first, RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:52", name = "Hera_EE52"), "clip.switch@example.com", firstBackOn = true)

        // Both the active ref and the connection state are awaited together, because the switch
        // reaches them in separate steps.
        RecorderOnAir.await("the first recorder active and connected") {
            manager.activeDeviceRef.value?.normalizedMac == DeviceBindingState.normalizeMac(first.address) &&
                manager.connectionState.value == ConnectionState.CONNECTED
        }
        // The control session follows the switch to the first recorder as well.
        assertEquals(DeviceBindingState.normalizeMac(first.address), manager.currentDeviceControlSession()?.ref?.normalizedMac)
    }

    @Test
    fun aSwitchToARecorderThatIsOffFailsAndKeepsTheActiveOne() {
        val second = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:54", name = "Hera_EE54")
        val manager = switchBack(RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:53", name = "Hera_EE53"), second, "clip.switch.off@example.com", firstBackOn = false)

        val failed = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.device_switch_failed_title)
        // The failure dialog is recognised by its title text.
        RecorderOnAir.await("the switch failure shown") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.title_text)?.text?.toString() == failed
        }
        // After the failed switch the second recorder, added last, is still the active one.
        assertEquals(DeviceBindingState.normalizeMac(second.address), manager.activeDeviceRef.value?.normalizedMac)
    }
}
