/*
 * Forwards only true values to the sync's foreground handler and ignores false ones.
 */
package com.bravavio.aiows.android.home.data

import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundCollector(private val sync: AccountReadGuideSync) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) sync.onForeground()
    }
}
