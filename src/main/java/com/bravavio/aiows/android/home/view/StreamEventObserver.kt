/*
 * Suspends collecting the view model's stream events, handing each to a StreamEventCollector.
 */
package com.bravavio.aiows.android.home.view

internal class StreamEventObserver(private val fragment: ChatFragment) {

    suspend operator fun invoke() {
        fragment.viewModel.streamEvents.collect(StreamEventCollector(fragment))
    }
}
