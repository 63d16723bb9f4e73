/*
 * Four-value hint enum for a contact summary, with NONE meaning no hint.
 */
package com.bravavio.aiows.android.memory.network.bean

enum class ContactSummaryHint {
    NONE,
    UPDATING,
    AWAITING_MATERIAL,
    STALE,
}
