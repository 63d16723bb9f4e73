/*
 * Declares eight diagnostic codes as plain enum constants, with no data or behavior of their own.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

enum class AnalysisDiagnosticCode {
    MISSING_EXPECTED_RESULT,
    MISSING_DISPLAY_TITLE,
    LEGACY_FALLBACK,
    PARTIAL_DISPLAY_CONTRACT,
    EMPTY_DISPLAY_ITEM,
    EMPTY_DISPLAY_VALUE,
    UNKNOWN_VALUE_TYPE,
    STATUS_CONTENT_MISMATCH,
}
