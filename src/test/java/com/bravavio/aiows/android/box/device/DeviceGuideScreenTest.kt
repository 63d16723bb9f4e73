/*
 * Follows the guide entry from the settings page of a recorder bound through the screens. The
 * click must start DeviceGuideActivity, and the guide page is then built from that same intent.
 * The checks read the first step's text and the FAQ list, which must hold three rows with the
 * first question's string at the top.
 */
package com.bravavio.aiows.android.box.device

import android.view.View
import android.view.ViewGroup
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

/** The settings page's guide entry opens the recorder's guide with its steps and questions. */
@RunWith(RobolectricTestRunner::class)
class DeviceGuideScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun guideEntryShowsTheRecordersGuide() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:C1", name = "Hera_EEC1")
        RecorderOnAir.bindOnScreen(recorder, "clip.guide@example.com")

        val settings = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btn_device_guide).performClick()
        // nextStartedActivity returns and removes the intent the click started. It is reused to
        // build the guide page, so the page gets the same extras.
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(DeviceGuideActivity::class.java.name, next.component?.className)
        val guide = Robolectric.buildActivity(DeviceGuideActivity::class.java, next).setup().get()

        assertEquals(guide.getString(R.string.step_desc1), guide.findViewById<TextView>(R.id.tv_guide_step1).text.toString())
        val faqs = guide.findViewById<ViewGroup>(R.id.guide_faq_list)
        // Each of the three child rows carries its own faq_question view, and the first one is
        // read below.
        assertEquals(3, faqs.childCount)
        assertEquals(guide.getString(R.string.dd_guide_faq_q1), faqs.getChildAt(0).findViewById<TextView>(R.id.faq_question).text.toString())
    }
}
