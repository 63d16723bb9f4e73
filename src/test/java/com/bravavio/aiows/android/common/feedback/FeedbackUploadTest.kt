/*
 * Sends feedback twice through the settings screen's feedback dialog and checks what
 * BackendStandIn received: a trimmed note first, then a blank one. online sets up a connected
 * Wi-Fi network on the shadowed ConnectivityManager and notifies the registered callbacks.
 * sendFeedback counts the reports already received, opens and fills the dialog, and returns the
 * newest later report that carries the user's trace_id. Counting first keeps the second send from
 * matching the first report.
 */
package com.bravavio.aiows.android.common.feedback

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.home.view.AppSettingsActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Feedback sent from the settings screen's dialog reaches the backend stand-in through the app's upload worker. */
@RunWith(RobolectricTestRunner::class)
class FeedbackUploadTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** A connected Wi-Fi network, as the worker's CONNECTED constraint reads it. */
    private fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The callback list is copied before the loop, and each callback is told the network is
        // available with these capabilities.
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(cm.activeNetwork!!); it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /**
     * Returns the first EditText in depth-first order, the root included, or null when the tree
     * has none.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    /** Types [note] into the settings screen's feedback dialog and sends it; returns what the stand-in received next from [userId]. */
    private fun sendFeedback(settings: AppSettingsActivity, userId: String, note: String): JsonObject {
        // Reports received before this point are dropped below, so the result can only come from
        // this send.
        val before = BackendStandIn.feedbackReceived.size
        settings.findViewById<View>(R.id.btn_feedback).performClick()
        val dialog = ShadowDialog.getLatestDialog() as FigDialog
        editText(dialog.window!!.decorView)!!.setText(note)
        dialog.findViewById<View>(R.id.primary_button).performClick()
        return TestSignIn.await("the feedback at the stand-in", stepMs = 50) {
            // Copies the reports after the first before entries under the list's lock, then keeps
            // the latest one from this user; await yields it once it is non-null.
            synchronized(BackendStandIn.feedbackReceived) { BackendStandIn.feedbackReceived.drop(before) }
                .lastOrNull { it.get("trace_id")?.asString == userId }
        }
    }

    @Test
    fun feedbackFromSettingsReachesTheServerWithItsDiagnosticsStatus() {
        val userId = TestSignIn.onboarded("feedback@example.com")
        online()
        val settings = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        // The leading and trailing spaces check that the note is trimmed.
        val received = sendFeedback(settings, userId, "  The summary was cut short  ")
        val note = received.get("note").asString
        // The note is trimmed, then the diagnostics segment follows: no consent was given, so no log upload.
        assertTrue(note, note.startsWith("The summary was cut short\n\n[Hera diagnostics v1] permission=unknown sdk=not_started log_request=not_allowed report_id=cr_"))
        assertEquals("4.4.3 (4040303)", received.get("app_version").asString)

        // A blank note is still sent, as a diagnostics-only report.
        val blank = sendFeedback(settings, userId, "   ").get("note").asString
        // A note of only spaces trims to empty, and the sent note starts with
        // FeedbackSubmissionGate.DIAGNOSTIC_ONLY_NOTE in its place.
        assertTrue(blank, blank.startsWith(FeedbackSubmissionGate.DIAGNOSTIC_ONLY_NOTE + "\n\n[Hera diagnostics v1] "))
    }
}
