package com.bravavio.aiows.android.home.view

/** Re-renders the MR20 day preview each time the active device reference changes. */
internal suspend fun HomeFragment.observeActiveDeviceRefForPreview() {
    // Suspends for as long as the flow emits, so the calling coroutine's scope bounds it.
    bleDeviceManager.activeDeviceRef.collect(DeviceRefPreviewCollector(this))
}
