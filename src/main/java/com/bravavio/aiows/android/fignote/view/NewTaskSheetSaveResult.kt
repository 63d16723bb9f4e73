package com.bravavio.aiows.android.fignote.view

import com.bravavio.aiows.android.fignote.data.TodoSaveResult

/** Forwards a todo save result to the new-task sheet. */
private class NewTaskSheetSaveResult(
    private val sheet: FigNewTaskSheet
) : (TodoSaveResult) -> Unit {
    override fun invoke(result: TodoSaveResult) = sheet.onSaveResult(result)
}
