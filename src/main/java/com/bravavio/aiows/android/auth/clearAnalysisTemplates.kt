package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.trans.view.detail.analysis.AnalysisTemplateStore

/** Clears locally saved analysis templates for account deletion. */
internal fun clearAnalysisTemplates(appContext: Context) {
    // This takes no owner id, so it clears all saved templates and not only one user's.
    AnalysisTemplateStore.clearForAccountDeletion(appContext)
}
