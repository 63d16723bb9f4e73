/*
 * Declares three result sources as plain constants, with no data or behavior.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

enum class AnalysisResultSource {
    DISPLAY,
    LEGACY,
    NONE,
}
