/*
 * Suspends collecting the view model's recovery flow, passing each value to a
 * StreamRecoveryCollector.
 */
package com.bravavio.aiows.android.home.view

internal class StreamRecoveryObserver(private val fragment: ChatFragment) {

    suspend operator fun invoke() {
        fragment.viewModel.streamRecoveryProof.collect(StreamRecoveryCollector(fragment))
    }
}
