/*
 * Dials a network lease through the injected dialer, retrying timeouts and refused connections up
 * to maxAttempts with a fixed, injectable wait between dials. The caller's abortReason is polled
 * before each dial and after each wait, and any non-null reason ends the loop as a failure.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.delay

internal class Mr20WifiSocketConnector(
    private val dialer: Mr20WifiSocketDialer,
    private val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
    private val retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {
    init {
        // At least one dial is required, so the loop body always runs and returns.
        require(maxAttempts > 0)
        require(retryDelayMs >= 0L)
    }

    suspend fun connect(
        lease: Mr20WifiNetworkLease,
        abortReason: () -> String? = { null },
    ): Mr20WifiConnectResult {
        // Counts in results are dials performed. With the defaults, the loop makes at most 8 dials
        // with 7 waits of 500 ms between them, 3.5 s in total.
        repeat(maxAttempts) { attemptIndex ->
            abortReason()?.let { return Mr20WifiConnectResult.Failed(it, attemptIndex) }
            when (val result = dialer.dial(lease)) {
                is Mr20WifiDialResult.Connected ->
                    return Mr20WifiConnectResult.Connected(result.socket, attemptIndex + 1)

                is Mr20WifiDialResult.Failed -> {
                    // Only timeouts are retried; any other failure ends the attempt loop.
                    if (result.reason != "timeout" || attemptIndex == maxAttempts - 1) {
                        return Mr20WifiConnectResult.Failed(
                            result.reason,
                            attemptIndex + 1,
                        )
                    }
                    wait(retryDelayMs)
                    // The dial just made counts, so this reports attemptIndex + 1 rather than
                    // attemptIndex.
                    abortReason()?.let {
                        return Mr20WifiConnectResult.Failed(it, attemptIndex + 1)
                    }
                }

                Mr20WifiDialResult.ConnectionRefused -> {
                    // Refusals are retried like timeouts, but once attempts run out the result
                    // gets a fixed reason instead of one from the dialer.
                    if (attemptIndex == maxAttempts - 1) {
                        return Mr20WifiConnectResult.Failed(
                            "connection_refused_exhausted",
                            maxAttempts,
                        )
                    }
                    wait(retryDelayMs)
                    abortReason()?.let {
                        return Mr20WifiConnectResult.Failed(it, attemptIndex + 1)
                    }
                }
            }
        }
        // Every branch returns in the last iteration, so this line only satisfies the return type.
        error("unreachable")
    }

    private companion object {
        const val DEFAULT_MAX_ATTEMPTS = 8
        const val DEFAULT_RETRY_DELAY_MS = 500L
    }
}
