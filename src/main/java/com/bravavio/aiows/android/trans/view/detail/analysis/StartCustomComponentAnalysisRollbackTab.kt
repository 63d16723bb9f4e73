/*
 * Binds an AnalysisRunner so that invoking with a tab state calls rollbackTab.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

private class StartCustomComponentAnalysisRollbackTab(
  private val runner: AnalysisRunner,
) : (AnalysisTabState) -> Unit {
  override fun invoke(state: AnalysisTabState) {
    runner.rollbackTab(state)
  }
}
