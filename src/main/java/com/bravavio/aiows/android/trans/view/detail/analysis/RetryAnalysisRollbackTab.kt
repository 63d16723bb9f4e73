/*
 * Wraps an AnalysisRunner as a function that hands each tab state to rollbackTab.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

private class RetryAnalysisRollbackTab(
  private val runner: AnalysisRunner,
) : (AnalysisTabState) -> Unit {
  override fun invoke(state: AnalysisTabState) {
    runner.rollbackTab(state)
  }
}
