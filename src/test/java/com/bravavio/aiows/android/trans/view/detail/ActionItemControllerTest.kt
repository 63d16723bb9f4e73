/*
 * Tests that action items edited on the recording page's summary tab reach the server: a check, a
 * rename, an added item, and a check that fails and is undone. After a change shows on the page,
 * each test reads the card back from ApiClient inside onIo and compares its action items with what
 * the page shows.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.view.View
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture.dialog
import com.bravavio.aiows.android.auth.TestSignIn.onIo
import com.bravavio.aiows.android.trans.TransFixture.texts
import com.bravavio.aiows.android.trans.TransFixture.withText
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActionItemControllerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** The summary tab lists the recording's action items; one checked and another renamed are so on the server. */
    @Test
    fun actionItemsLoadAndAreCheckedAndEdited() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("standup.m4a")
        val activity = TransFixture.openDetail(cardId)
        activity.findViewById<View>(R.id.recordingSummaryTab).performClick()
        val list = activity.findViewById<View>(R.id.recordingActionList)
        val first = "Follow up with Speaker 1: This is the stand-in transcript of standup.m4a."
        // The items load after the tab switch, so the test waits for both "Follow up" rows. Their
        // order gives the first and second item.
        val second = await("the action items") { texts(list).filter { it.startsWith("Follow up") }.takeIf { it.size == 2 } }
        assertEquals(first, second[0])

        // The checkbox sits in the title's parent row, not in the title view.
        withText(list, first)!!.let { title -> (title.parent as View).findViewById<View>(R.id.recordingActionCheckbox) }.performClick()
        // A tap on the second item's title opens the edit sheet for that item.
        withText(list, second[1])!!.performClick()
        val sheet = await("the edit sheet") { dialog().findViewById<EditText>(R.id.editTodoTask) }
        sheet.setText("Send the standup notes")
        dialog().findViewById<View>(R.id.editTodoSave).performClick()
        await("the renamed row") { withText(list, "Send the standup notes") }

        // The server copy may lag behind the page, so the card is read again until it has both the
        // check and the rename.
        val items = await("the server's items") {
            onIo(stepMs = 50) { ApiClient.getApiService().getCard(cardId).await() }.data.payload.info.actionItems
                ?.takeIf { it.first().completed == true && it.last().task == "Send the standup notes" }
        }
        // Only the first item was checked; the renamed one stays unchecked.
        assertEquals(listOf(true, false), items.map { it.completed })
    }

    /** An action item added on the page becomes a todo of the meeting: listed under the others and kept on the server's card. */
    @Test
    fun actionItemAddedOnThePageIsKept() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("review.m4a")
        val activity = TransFixture.openDetail(cardId)
        activity.findViewById<View>(R.id.recordingSummaryTab).performClick()
        val list = activity.findViewById<View>(R.id.recordingActionList)
        // Waiting for the loaded items first makes the new row land after them, not in an empty
        // list.
        await("the action items") { texts(list).takeIf { t -> t.any { it.startsWith("Follow up") } } }
        activity.findViewById<View>(R.id.recordingActionAddRoot).performClick()
        await("the new-item sheet") { dialog().findViewById<EditText>(R.id.editTodoTask) }.setText("Book the room")
        dialog().findViewById<View>(R.id.editTodoSave).performClick()

        await("the added row") { withText(list, "Book the room") }
        val items = onIo(stepMs = 50) { ApiClient.getApiService().getCard(cardId).await() }.data.payload.info.actionItems!!
        assertEquals(listOf("Book the room", false), listOf(items.last().task, items.last().completed))
        // Three items means the recording's two earlier items plus the one added here.
        assertEquals(3, items.size)
    }

    /** Checking an item the server no longer has is rolled back on the page, with the app's notice. */
    @Test
    fun failedCheckIsRolledBack() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("retro.m4a")
        val activity = TransFixture.openDetail(cardId)
        activity.findViewById<View>(R.id.recordingSummaryTab).performClick()
        val list = activity.findViewById<View>(R.id.recordingActionList)
        val title = await("the action items") { texts(list).firstOrNull { it.startsWith("Follow up") } }
        val todoId = onIo(stepMs = 50) { ApiClient.getApiService().getCard(cardId).await() }.data.payload.info.actionItems!!.first().todoId!!
        onIo(stepMs = 50) { ApiClient.todoApiService.deleteTodo(todoId).await() }

        val checkbox = (withText(list, title)!!.parent as View).findViewById<View>(R.id.recordingActionCheckbox)
        checkbox.performClick()
        val notice = activity.getString(R.string.todo_update_failed_restored)
        await("the failure notice") { ShadowToast.getTextOfLatestToast()?.takeIf { it == notice } }
        // After the failure notice, the checkbox is back to unchecked.
        assertFalse((withText(list, title)!!.parent as View).findViewById<View>(R.id.recordingActionCheckbox).isSelected)
    }
}
