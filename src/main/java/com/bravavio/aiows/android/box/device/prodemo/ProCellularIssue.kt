/*
 * Reasons ProCellularReadiness rejects cellular setup status or readback.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal enum class ProCellularIssue {
    BINDING,
    DISABLED,
    VERSION,
    NO_RECEIPT,
    READBACK,
    ADDRESS,
}
