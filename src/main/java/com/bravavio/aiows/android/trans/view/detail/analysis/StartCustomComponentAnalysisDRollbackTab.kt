/*
 * Turns an AnalysisRunner into a callable that forwards a tab state to rollbackTab.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

private class StartCustomComponentAnalysisDRollbackTab(
  private val runner: AnalysisRunner,
) : (AnalysisTabState) -> Unit {
  override fun invoke(state: AnalysisTabState) {
    runner.rollbackTab(state)
  }
}
