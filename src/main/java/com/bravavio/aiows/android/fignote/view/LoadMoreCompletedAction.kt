/*
 * Exposes NoteViewModel.loadMoreCompleted as a no-argument function value for use as a callback.
 */
package com.bravavio.aiows.android.fignote.view

import com.bravavio.aiows.android.fignote.viewmodel.NoteViewModel

private class LoadMoreCompletedAction(private val viewModel: NoteViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMoreCompleted()
}
