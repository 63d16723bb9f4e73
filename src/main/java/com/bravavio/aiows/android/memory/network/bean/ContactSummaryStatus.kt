/*
 * Six-state enum for a contact summary; it shares AWAITING_MATERIAL and STALE names with
 * ContactSummaryHint.
 */
package com.bravavio.aiows.android.memory.network.bean

enum class ContactSummaryStatus {
    READY,
    TOO_QUIET,
    GENERATING,
    EMPTY,
    AWAITING_MATERIAL,
    STALE,
}
