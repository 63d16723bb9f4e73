package com.bravavio.aiows.android.fignote.view

import android.view.View
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.home.view.HomeActivity
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The notes tab from a signed-in home: its todos against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FigNoteFragmentTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun notesTabCreatesCompletesAndEditsTodos() {
        TestSignIn.onboarded("notes-todos@example.com")
        val activity = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(RuntimeEnvironment.getApplication())).setup().get()
        // The home fragment must exist before the notes tab button is clicked.
        TestSignIn.waitFor(stepMs = 50) { activity.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME) != null }
        activity.findViewById<View>(R.id.navTabNote).performClick()
        // await ends only when the notes fragment exists and is visible.
        val notes = TestSignIn.await("the notes tab", stepMs = 50) {
            (activity.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_NOTE) as? FigNoteFragment)?.takeIf { it.isVisible }
        }
        val sections = notes.requireView().findViewById<View>(R.id.noteTaskSections)
        listOf("Call the printer", "Send the minutes").forEach { title ->
            notes.requireView().findViewById<View>(R.id.noteFab).performClick()
            val sheet = TestSignIn.await("the new todo sheet") { activity.supportFragmentManager.findFragmentByTag("FigNewTaskSheet") as? FigNewTaskSheet }
            sheet.requireView().findViewById<EditText>(R.id.sheetContent).setText(title)
            sheet.requireView().findViewById<View>(R.id.sheetSave).performClick()
            TestSignIn.waitFor("$title in progress", stepMs = 50) { TestSignIn.shows(sections, title) }
        }
        fun row(title: String) = sections.findViewWithTag<View>(todos().single { it.title == title }.todoId)!!
        row("Call the printer").findViewById<View>(R.id.taskCheckbox).performClick()
        TestSignIn.waitFor("the completed todo", stepMs = 50) { todos().single { it.title == "Call the printer" }.completed }
        row("Send the minutes").performClick()
        val edit = TestSignIn.await("the edit sheet") { activity.supportFragmentManager.findFragmentByTag("FigEditTodoSheet") as? FigEditTodoSheet }
        edit.requireView().findViewById<EditText>(R.id.editTodoTask).setText("Send the minutes to Bo")
        edit.requireView().findViewById<View>(R.id.editTodoSave).performClick()
        TestSignIn.waitFor("the edited todo", stepMs = 50) { TestSignIn.shows(sections, "Send the minutes to Bo") }
        // Because associate keys by title, the map matches only if the server holds exactly these
        // two titles with these completion states.
        assertEquals(mapOf("Call the printer" to true, "Send the minutes to Bo" to false), todos().associate { it.title to it.completed })
    }

    private fun todos() = TestSignIn.onIo { ApiClient.getTodoApiService().listTodos().await().data }
}
