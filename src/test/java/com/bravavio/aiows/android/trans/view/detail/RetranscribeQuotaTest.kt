package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.auth.TestSignIn
import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture.dialog
import com.bravavio.aiows.android.trans.TransFixture.texts
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The day's transcription time, used up, refuses a retranscription (its own JVM: the account's day stays used up). */
@RunWith(RobolectricTestRunner::class)
class RetranscribeQuotaTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** With the day's transcription time used up (an hour-long recording transcribed), a retranscription is refused for quota. */
    @Test
    fun aRetranscriptionWithTheDaysTimeUsedUpIsRefusedForQuota() {
        TransFixture.signIn("quota.used@example.com")
        val activity = TransFixture.openDetail(TransFixture.recording("all-hands.m4a", durationSec = 3600.0))

        activity.findViewById<View>(R.id.recordingMenuBtn).performClick()
        dialog().findViewById<View>(R.id.recordingMoreRetranscribe).performClick()
        val sheet = await("the language sheet") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.tl_done) != null } }
        sheet.findViewById<View>(R.id.tl_done).performClick()

        val refused = Regex("Quota retry still exhausted.*")
        await("the refusal") { (texts(sheet.window!!.decorView) + listOfNotNull(ShadowToast.getTextOfLatestToast())).firstOrNull { refused.matches(it) } }
    }
}
