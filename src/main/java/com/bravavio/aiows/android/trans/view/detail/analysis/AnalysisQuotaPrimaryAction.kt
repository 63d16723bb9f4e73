/*
 * Lists four primary actions; HIDDEN from the upsell policy becomes NONE.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

internal enum class AnalysisQuotaPrimaryAction {
    NONE,
    CONSULT,
    UPGRADE,
    MANAGE,
}
