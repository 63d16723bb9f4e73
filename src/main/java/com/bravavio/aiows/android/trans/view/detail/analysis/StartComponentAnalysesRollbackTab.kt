/*
 * Adapts an AnalysisRunner into a function that passes the tab state to rollbackTab.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

private class StartComponentAnalysesRollbackTab(
  private val runner: AnalysisRunner,
) : (AnalysisTabState) -> Unit {
  override fun invoke(state: AnalysisTabState) {
    runner.rollbackTab(state)
  }
}
