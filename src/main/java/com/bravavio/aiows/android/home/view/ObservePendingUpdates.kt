/*
 * Calls refresh for every value the pending-card update flow emits.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.service.PendingPhoneCards

internal suspend fun HomePendingPhoneRecordings.observePendingUpdates() {
  // Suspends until the flow ends or is cancelled; emitted values are ignored.
  PendingPhoneCards.updates.collect { refresh() }
}
