package com.bravavio.aiows.android.common.view

import android.view.View

/** Makes a tap on the whole row call [onEdit]; a null [onEdit] makes the row non-clickable. */
fun applyTodoRowEditAffordance(row: View, onEdit: View.OnClickListener?) {
    row.setOnClickListener(onEdit)
    // Set after the listener, because setOnClickListener with a listener makes the row clickable
    // and a null one would not undo that.
    row.isClickable = onEdit != null
}
