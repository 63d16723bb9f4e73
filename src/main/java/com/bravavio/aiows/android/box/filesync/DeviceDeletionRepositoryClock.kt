/*
 * Supplies current wall-clock milliseconds as a () -> Long clock.
 */
package com.bravavio.aiows.android.box.filesync

private object DeviceDeletionRepositoryClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
