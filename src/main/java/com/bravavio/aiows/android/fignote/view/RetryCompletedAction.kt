/*
 * Exposes NoteViewModel.retryCompleted as a no-argument function value for use as a callback.
 */
package com.bravavio.aiows.android.fignote.view

import com.bravavio.aiows.android.fignote.viewmodel.NoteViewModel

private class RetryCompletedAction(private val viewModel: NoteViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryCompleted()
}
