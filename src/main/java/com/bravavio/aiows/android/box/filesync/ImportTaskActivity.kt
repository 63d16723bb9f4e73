package com.bravavio.aiows.android.box.filesync

import android.widget.TextView

/**
 * Comparing as strings avoids resetting identical text, which would relayout the view.
 */
private fun TextView.setTextIfChanged(value: CharSequence) {
    if (text?.toString() != value.toString()) setText(value)
}
