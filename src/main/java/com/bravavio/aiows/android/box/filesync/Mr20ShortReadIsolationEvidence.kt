/*
 * Gathers five observations made after a short read; the next file may start only when every one
 * of them is true.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20ShortReadIsolationEvidence(
    val offObserved: Boolean,
    val writerClosed: Boolean,
    val badPrefixRetired: Boolean,
    val drainSilenceObserved: Boolean,
    val abortOrIdleConfirmed: Boolean,
) {
    val permitsNextFile: Boolean
        get() = offObserved &&
            writerClosed &&
            badPrefixRetired &&
            drainSilenceObserved &&
            abortOrIdleConfirmed
}
