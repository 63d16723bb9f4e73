/*
 * Wraps ChatViewModel.isStreamAccountCurrent as an SseRequestScope-to-Boolean function, checked
 * again on every call.
 */
package com.bravavio.aiows.android.home.viewmodel

import com.bravavio.aiows.android.common.network.SseRequestScope

private class CacheSseMessageAccountCheck(
    private val viewModel: ChatViewModel
) : (SseRequestScope) -> Boolean {

    override fun invoke(scope: SseRequestScope): Boolean = viewModel.isStreamAccountCurrent(scope)
}
