package com.bravavio.aiows.android.box.filesync

/**
 * User-facing interpretation for the interval after a socket switch of the
 * current file but before its first Wi-Fi data byte has arrived.
 */
object WifiFirstBytePresentation {

    /**
     * A count of zero or less means no socket data yet, so a negative count is also treated as
     * still awaiting.
     */
    fun awaitingFirstByte(actualWifiMode: Boolean, switchedThisFile: Boolean, socketBytesThisFile: Long): Boolean =
        actualWifiMode && switchedThisFile && socketBytesThisFile <= 0L
}
