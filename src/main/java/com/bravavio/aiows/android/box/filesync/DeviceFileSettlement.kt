/*
 * Enumerates the four outcomes a device file transfer can settle into.
 */
package com.bravavio.aiows.android.box.filesync

enum class DeviceFileSettlement {
    SUCCESS,
    TERMINAL_FAILURE,
    RETRYABLE_PENDING,
    CANCELLED
}
