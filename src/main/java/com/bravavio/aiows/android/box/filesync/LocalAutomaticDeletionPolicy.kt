/*
 * Admits automatic local deletion only when confirmed and test safety is off.
 */
package com.bravavio.aiows.android.box.filesync

object LocalAutomaticDeletionPolicy {
    fun admission(
        localOnly: Boolean,
        testSafety: Boolean,
        confirmed: Boolean,
    ): Boolean = !testSafety && confirmed
}
