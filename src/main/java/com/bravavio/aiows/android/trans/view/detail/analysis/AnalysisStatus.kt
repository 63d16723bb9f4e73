/*
 * Enumerates the four status values that both tab state and tab snapshot carry.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

enum class AnalysisStatus {
    LOADING,
    SUCCESS,
    EMPTY,
    FAILED,
}
