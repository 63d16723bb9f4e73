/*
 * Wraps ChatViewModel's isRetryScopeCurrent as a function object, so it can be passed where a
 * predicate on SseRequestScope is expected.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.SseRequestScope
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel

private class RetryScopeCurrentCheck(
    private val viewModel: ChatViewModel,
) : (SseRequestScope) -> Boolean {
    override fun invoke(scope: SseRequestScope): Boolean = viewModel.isRetryScopeCurrent(scope)
}
