/*
 * Enumerates the three outcomes of appending during a Wi-Fi transfer.
 */
package com.bravavio.aiows.android.box.filesync

enum class Mr20WifiAppendResult {
    APPENDED,
    APPEND_FAILED,
    TERMINAL_CLAIMED,
}
