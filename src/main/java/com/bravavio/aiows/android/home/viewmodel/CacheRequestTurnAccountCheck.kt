/*
 * Adapts ChatViewModel.isStreamAccountCurrent into a function object that answers for a given
 * SseRequestScope.
 */
package com.bravavio.aiows.android.home.viewmodel

import com.bravavio.aiows.android.common.network.SseRequestScope

private class CacheRequestTurnAccountCheck(
    private val viewModel: ChatViewModel
) : (SseRequestScope) -> Boolean {

    override fun invoke(scope: SseRequestScope): Boolean = viewModel.isStreamAccountCurrent(scope)
}
