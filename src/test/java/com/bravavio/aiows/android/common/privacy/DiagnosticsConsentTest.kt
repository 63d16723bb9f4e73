/*
 * Follows diagnostics consent on the privacy screen: off by default, then granted through the
 * dialog behind the diagnostics control button. Before the grant, EmasDiagnostics returns no
 * capture and refuses log upload, and the client-status report says permission unknown. After the
 * dialog's primary button is tapped, MainPrivacyConsentStore holds GRANTED with an explicit basis
 * and a new report says granted. statusReport matches reports by this installation's id and waits
 * until the newest one carries the wanted permission.
 */
package com.bravavio.aiows.android.common.privacy

import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.InstallationId
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.home.view.PrivacyLegalActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The diagnostics choice on the privacy screen, and what the app reports before and after it. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsConsentTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Only the newest report from this installation counts; while its permission differs, the
     * lambda returns null and the wait goes on, so an older matching report never satisfies it.
     */
    private fun statusReport(permission: String): JsonObject = TestSignIn.await("a client-status report with diagnostics $permission", stepMs = 50) {
        val instance = InstallationId.get(app)
        synchronized(BackendStandIn.clientStatusReceived) { BackendStandIn.clientStatusReceived.toList() }
            .lastOrNull { it.get("client_instance_id")?.asString == instance }
            ?.takeIf { it.getAsJsonObject("diagnostics").get("permission").asString == permission }
    }

    @Test
    fun diagnosticsStayOffUntilTheUserAllowsThemThenTheClientStatusReportsTheGrant() {
        TestSignIn.onboarded("diagnostics@example.com")
        TestSignIn.online(app)
        val screen = Robolectric.buildActivity(PrivacyLegalActivity::class.java).setup().get()
        val state = screen.findViewById<TextView>(R.id.tv_diagnostics_state)
        assertEquals(app.getString(R.string.diagnostics_off), state.text.toString())
        // Before any consent: no permit, nothing may be logged or uploaded, and the status says so.
        assertNull(EmasDiagnostics.capture())
        assertEquals(EmasDiagnostics.LogRequest.NOT_ALLOWED, EmasDiagnostics.requestLogUpload("anonymous", null))
        assertEquals("not_started", statusReport("unknown").getAsJsonObject("diagnostics").get("sdk").asString)

        screen.findViewById<View>(R.id.btn_diagnostics_control).performClick()
        val dialog = ShadowDialog.getLatestDialog() as FigDialog
        dialog.findViewById<TextView>(R.id.primary_button).performClick()

        // The basis records how the grant was given: diagnostics_explicit here, whereas the
        // sign-in flow records main_privacy.
        assertEquals(DiagnosticsAuthorization.Permission.GRANTED, MainPrivacyConsentStore.permission(app))
        assertEquals("diagnostics_explicit", MainPrivacyConsentStore.basis(app))
        assertEquals(app.getString(R.string.diagnostics_on), state.text.toString())
        // Waits for a report newer than the "unknown" one, because only the newest report from
        // this installation is checked.
        val report = statusReport("granted")
        // restart_required is expected false, so the grant takes effect without a restart.
        assertFalse(report.getAsJsonObject("diagnostics").get("restart_required").asBoolean)
        // The earlier report was acknowledged: this one expects the revision the server gave it.
        assertTrue(report.get("expected_revision").asLong >= 1)
    }
}
