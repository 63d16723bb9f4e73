/*
 * A single-method interface, so a lambda can implement commit with admit and action callbacks.
 */
package com.bravavio.aiows.android.box.filesync

fun interface Mr20SyncBatchCommit {
    fun commit(admit: () -> Boolean, action: () -> Unit): Boolean
}
