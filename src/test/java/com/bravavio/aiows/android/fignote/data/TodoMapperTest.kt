package com.bravavio.aiows.android.fignote.data

import com.bravavio.aiows.android.common.network.bean.TodoDto
import com.bravavio.aiows.android.common.network.bean.TodoSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A meeting to-do from the server becomes the notes tab's row with its fields in place. */
@RunWith(RobolectricTestRunner::class)
class TodoMapperTest {

    @Test
    fun meetingTodoKeepsTitleAssigneeAndSource() {
        val task = TodoMapper.toUiTask(
            TodoDto("t1", TodoSource.MEETING, "Send the minutes", completed = true, assignee = "Ann", priority = "High"),
        )
        assertEquals("Send the minutes", task.title)
        assertEquals("Ann", task.assignee)
        assertEquals("High", task.priority)
        // All three flags must hold at once for the single assertion to pass.
        assertTrue(task.completed && task.isMeeting && task.canDelete)
    }
}
