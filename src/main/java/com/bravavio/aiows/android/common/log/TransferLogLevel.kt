/*
 * Maps a transfer result to a log level. Only FAILURE looks at the recoverable flag, which lowers
 * it from ERROR to WARN.
 */
package com.bravavio.aiows.android.common.log

enum class TransferLogLevel {
    INFO,
    WARN,
    ERROR;

    companion object {
        fun forResult(result: TransferResult, recoverable: Boolean = false): TransferLogLevel =
            when (result) {
                TransferResult.START,
                TransferResult.PROGRESS,
                TransferResult.SUCCESS -> INFO

                TransferResult.SKIPPED,
                TransferResult.TIMEOUT -> WARN

                TransferResult.FAILURE ->
                    if (recoverable) WARN else ERROR
            }
    }
}
