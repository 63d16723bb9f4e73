/*
 * Names four cancel outcomes as plain constants with no data or behaviour.
 */
package com.bravavio.aiows.android.box.filesync

enum class Mr20CancelResult {
    CONFIRMED,
    RECEIPT_UNKNOWN,
    COMMIT_IN_PROGRESS,
    NO_ACTIVE_TRANSFER
}
