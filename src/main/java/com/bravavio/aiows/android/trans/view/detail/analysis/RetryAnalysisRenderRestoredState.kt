/*
 * Wraps an AnalysisRunner as a function that hands each tab state to renderRestoredState.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

private class RetryAnalysisRenderRestoredState(
  private val runner: AnalysisRunner,
) : (AnalysisTabState) -> Unit {
  override fun invoke(state: AnalysisTabState) {
    runner.renderRestoredState(state)
  }
}
