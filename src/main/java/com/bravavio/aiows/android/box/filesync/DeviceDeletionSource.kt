/*
 * Names three deletion sources: card trash, manual, and after import.
 */
package com.bravavio.aiows.android.box.filesync

enum class DeviceDeletionSource {
    CARD_TRASH,
    MANUAL,
    AFTER_IMPORT
}
