/*
 * Lists the two ways a sync can start: automatic or manual.
 */
package com.bravavio.aiows.android.box.filesync

enum class SyncStartOrigin {
    AUTO,
    MANUAL
}
