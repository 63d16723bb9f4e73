/*
 * Runs checkCurrent, waits MR20_WIFI_INTER_FILE_SETTLE_MS (2 s) through wait, and runs
 * checkCurrent again, so a failure it throws aborts either before or after the pause.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.delay

internal const val MR20_WIFI_INTER_FILE_SETTLE_MS: Long = 2_000L

internal suspend fun settleMr20WifiBetweenFiles(
    wait: suspend (Long) -> Unit = { delay(it) },
    checkCurrent: suspend () -> Unit,
) {
    checkCurrent()
    wait(MR20_WIFI_INTER_FILE_SETTLE_MS)
    checkCurrent()
}
