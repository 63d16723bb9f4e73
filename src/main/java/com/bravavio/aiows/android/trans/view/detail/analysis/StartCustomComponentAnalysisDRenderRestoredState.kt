/*
 * Turns an AnalysisRunner into a callable that forwards a given tab state to renderRestoredState.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

private class StartCustomComponentAnalysisDRenderRestoredState(
  private val runner: AnalysisRunner,
) : (AnalysisTabState) -> Unit {
  override fun invoke(state: AnalysisTabState) {
    runner.renderRestoredState(state)
  }
}
