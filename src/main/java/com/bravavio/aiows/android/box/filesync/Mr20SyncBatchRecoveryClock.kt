/*
 * Supplies the current wall-clock time in milliseconds as a plain () -> Long function.
 */
package com.bravavio.aiows.android.box.filesync

private object Mr20SyncBatchRecoveryClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
