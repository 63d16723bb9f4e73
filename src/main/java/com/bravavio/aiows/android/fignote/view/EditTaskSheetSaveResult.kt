package com.bravavio.aiows.android.fignote.view

import com.bravavio.aiows.android.fignote.data.TodoSaveResult

/** Forwards a todo save result to the edit sheet. */
private class EditTaskSheetSaveResult(
    private val sheet: FigEditTodoSheet
) : (TodoSaveResult) -> Unit {
    override fun invoke(result: TodoSaveResult) = sheet.onSaveResult(result)
}
