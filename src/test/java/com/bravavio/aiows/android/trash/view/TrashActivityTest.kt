/*
 * Drives TrashActivity end to end against the backend brought up once per class. The test makes
 * two transcript cards through ApiClient and deletes each at once so both sit in the trash, then
 * opens the screen and restores one row and purges the other. Rows are located by their visible
 * title, and after each click the test polls until the row is gone, then checks what the server
 * holds through getTrashedCards and getCards. The cards are made and deleted before the activity
 * is built, so its first load already has them.
 */
package com.bravavio.aiows.android.trash.view

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The trash screen: a signed-in account's deleted recordings, restored or deleted for good. */
@RunWith(RobolectricTestRunner::class)
class TrashActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * Looks only at rows currently attached to the RecyclerView, not at the adapter's data, so a
     * row that is not laid out reads as absent; returns null when no title matches.
     */
    private fun rowTitled(list: RecyclerView, title: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { row -> row.findViewById<TextView>(R.id.trashItemTitle)?.text?.toString() == title }

    /**
     * Reads the trash from the server rather than from the screen, so the assertions check server
     * state; a null data field counts as an empty trash.
     */
    private fun trashedIds(): List<String> = TestSignIn.onIo(stepMs = 50) {
        ApiClient.apiService.getTrashedCards().await().data.orEmpty().map { it.cardId }
    }

    @Test
    fun restoreAndDeleteForGood() {
        TestSignIn.onboarded("trash@example.com")
        TestSignIn.onIo(stepMs = 50) {
            // Each card is created and then deleted straight away, which is what places it in the
            // trash the screen lists.
            for ((id, title) in listOf("card-keep" to "Budget review", "card-drop" to "Old standup")) {
                ApiClient.apiService.createTranscriptCard(TranscriptCardRequest(id, "transcript", title,
                    Payload(info = InfoData(title = title)), recordingSource = 1)).await()
                ApiClient.apiService.deleteCard(id).await()
            }
        }
        val activity = Robolectric.buildActivity(TrashActivity::class.java, TrashActivity.intent(RuntimeEnvironment.getApplication())).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.trashList)
        // The list fills in after setup returns, so the test polls every 50 ms until both titled
        // rows are attached before clicking anything.
        TestSignIn.waitFor(stepMs = 50) { rowTitled(list, "Budget review") != null && rowTitled(list, "Old standup") != null }

        // Restore has no confirmation: the card leaves the trash on the server and the row goes.
        rowTitled(list, "Budget review")!!.findViewById<View>(R.id.trashItemRestore).performClick()
        TestSignIn.waitFor(stepMs = 50) { rowTitled(list, "Budget review") == null }
        // With the restored card out, the trash holds only the card not yet touched.
        assertEquals(listOf("card-drop"), trashedIds())

        // Delete for good asks first; confirming purges the card.
        rowTitled(list, "Old standup")!!.findViewById<View>(R.id.trashItemPurge).performClick()
        // The confirmation may appear after the click returns, so the test waits until the latest
        // dialog is actually showing before reading it.
        TestSignIn.waitFor(stepMs = 50) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.primary_button).performClick()
        TestSignIn.waitFor(stepMs = 50) { rowTitled(list, "Old standup") == null }
        // After confirming, the trash is empty and the restored card is the only active transcript
        // card; the purged one did not come back.
        assertEquals(emptyList<String>(), trashedIds())
        val active = TestSignIn.onIo(stepMs = 50) { ApiClient.apiService.getCards("transcript").await().data.map { it.card_id } }
        assertEquals(listOf("card-keep"), active)
    }
}
