/*
 * Re-renders the given status view on every emitted flag, whatever its value.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

internal class HomeStartPendingCollector(
    private val view: DeviceStatusView,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { view.render() }
}
