/*
 * Enumerates the three values that distinguish how a store update is triggered.
 */
package com.bravavio.aiows.android.upgrade

internal enum class StoreUpdateTrigger {
    AUTO,
    AUTO_THROTTLED,
    MANUAL
}
