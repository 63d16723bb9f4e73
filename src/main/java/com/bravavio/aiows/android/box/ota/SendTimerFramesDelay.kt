/*
 * Suspends the calling coroutine for the given milliseconds through delay, without blocking a
 * thread.
 */
package com.bravavio.aiows.android.box.ota

import kotlinx.coroutines.delay

internal val SendTimerFramesDelay: suspend (Long) -> Unit = { delay(it) }
