package com.bravavio.aiows.android.box.filesync

/**
 * Runs a time-correction write only while its account still holds: [action] runs when [admit]
 * holds at the commit, and the result tells whether it ran.
 */
fun interface Mr20TimeCommit {
    fun commit(admit: () -> Boolean, action: () -> Unit): Boolean
}
