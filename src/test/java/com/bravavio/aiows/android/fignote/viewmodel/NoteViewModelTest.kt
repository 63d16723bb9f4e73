package com.bravavio.aiows.android.fignote.viewmodel

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.fignote.data.TodoApiException
import com.bravavio.aiows.android.auth.TestSignIn.byEmail
import com.bravavio.aiows.android.auth.TestSignIn.waitFor
import com.bravavio.aiows.android.auth.TestSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notes tab's to-dos through the app's view model and repository against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class NoteViewModelTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private fun loadedModel(email: String): NoteViewModel {
        byEmail(email)
        val vm = NoteViewModel(HeraApp.getInstance())
        vm.refreshTodos()
        waitFor("the lists") { vm.activeStatus.value!!.loaded && vm.completedStatus.value!!.loaded }
        return vm
    }

    private fun <T> result(start: ((T) -> Unit) -> Unit): T {
        var out: Any? = Unit
        start { out = it }
        waitFor("the result") { out != Unit }
        @Suppress("UNCHECKED_CAST")
        return out as T
    }

    @Test
    fun createCompleteAndDeleteATodo() {
        val vm = loadedModel("notes@example.com")
        assertEquals(true, vm.todoEmpty.value)
        assertTrue(result { vm.create("Send the minutes", "to the whole team", null, it) })
        waitFor("the new to-do") { vm.inProgressSections.value!!.flatMap { it.tasks }.any { it.title == "Send the minutes" } }
        val id = vm.inProgressSections.value!!.flatMap { it.tasks }.single().todoId!!

        assertTrue(result { vm.toggleCompleted(id, true, it) })
        // Both lists reload on their own requests: the to-do moves once both have answered.
        waitFor("the to-do under completed") {
            vm.completed.value!!.map { it.todoId } == listOf(id) && vm.inProgressSections.value!!.all { it.tasks.isEmpty() }
        }

        assertTrue(result { vm.delete(id, it) })
        waitFor("the lists to empty") { vm.todoEmpty.value == true }
    }

    @Test
    fun rejectedWritesFailWithTheServerStatus() {
        val vm = loadedModel("notes-errors@example.com")
        // A to-do that is not there: the delete fails and the error keeps the HTTP status.
        assertFalse(result { vm.delete("missing", it) })
        assertEquals(404, (vm.errors.value as TodoApiException).httpStatus)
        vm.consumeError()
        // A blank title is refused by the server with the code the action-item sheet maps to its empty-task message.
        assertFalse(result { vm.create(" ", null, null, it) })
        val blank = vm.errors.value as TodoApiException
        assertEquals(400, blank.httpStatus)
        assertEquals("todo/empty-title", blank.error.code)
    }
}
