/*
 * Names the CPW error strings a device write can return and sorts them into recovery cases,
 * comparing without regard to case.
 */
package com.bravavio.aiows.android.box.device.cellular

/** CPW error codes and the recovery action each one triggers. */
object CellularCpwErrors {

    const val AUTH_REQUIRED = "AUTH_REQUIRED"
    const val VERSION_CONFLICT = "VERSION_CONFLICT"
    const val STALE_VERSION = "STALE_VERSION"
    const val INVALID = "INVALID"
    const val STORAGE = "STORAGE"
    const val INCOMPLETE = "INCOMPLETE"
    const val WINDOW_CLOSED = "WINDOW_CLOSED"
    const val BUSY = "BUSY"

    /**
     * Both version errors map here, so "stale_version" also returns true, while codes such as BUSY
     * return false.
     */
    fun needsReissue(code: String): Boolean =
        code.equals(STALE_VERSION, ignoreCase = true) ||
            code.equals(VERSION_CONFLICT, ignoreCase = true)

    fun needsConfigWindow(code: String): Boolean =
        code.equals(WINDOW_CLOSED, ignoreCase = true)
}
