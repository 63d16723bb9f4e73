/*
 * Exposes ChatViewModel.isStreamAccountCurrent as a function object over SseRequestScope,
 * evaluated anew on each call.
 */
package com.bravavio.aiows.android.home.viewmodel

import com.bravavio.aiows.android.common.network.SseRequestScope

private class StreamSessionAccountCheck(
    private val viewModel: ChatViewModel
) : (SseRequestScope) -> Boolean {

    override fun invoke(scope: SseRequestScope): Boolean = viewModel.isStreamAccountCurrent(scope)
}
