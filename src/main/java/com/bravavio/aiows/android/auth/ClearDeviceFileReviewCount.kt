/*
 * Wraps DeviceFileReviewCountCache.clear; the cache is reached directly, with no Context argument.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.box.filesync.DeviceFileReviewCountCache

internal fun clearDeviceFileReviewCount() {
    DeviceFileReviewCountCache.clear()
}
