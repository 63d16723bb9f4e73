/*
 * Shows the current MR20 recording notice in the banner only while the owner is resumed. Any
 * emission from the manager's four flows triggers a re-read of the manager's notice. The
 * isRelevant check then gates that notice, and only changed values reach the banner. When the
 * owner leaves RESUMED, repeatOnLifecycle cancels the block and the finally step hides the banner.
 */
package com.bravavio.aiows.android.box.device

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Binds a banner to live MR20 recording notices, clearing it when the owner leaves the resumed state.
 */
fun observeMr20RecordingNotices(
    banner: Mr20RecordingNoticeView,
    owner: LifecycleOwner,
    manager: BleDeviceManager,
    isRelevant: () -> Boolean = { true },
) {
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                // The combined values are ignored; combine only emits after all four sources have
                // emitted once.
                combine(
                    manager.mr20RecordingNotices,
                    manager.connectionState,
                    manager.activeDeviceRef,
                    manager.boundDevicesState,
                ) { _, _, _, _ ->
                    val notice = manager.currentMr20RecordingNotice()
                    // isRelevant is evaluated per emission rather than observed, so a change in it
                    // shows only after one of the flows emits.
                    if (isRelevant()) {
                        notice
                    } else {
                        null
                    }
                }
                    .distinctUntilChanged()
                    .collect { notice ->
                        banner.render(notice) { manager.dismissMr20RecordingNotice(it) }
                    }
            } finally {
                // Runs on cancellation too, clearing the button listener with a no-op dismiss.
                banner.render(null) {}
            }
        }
    }
}
