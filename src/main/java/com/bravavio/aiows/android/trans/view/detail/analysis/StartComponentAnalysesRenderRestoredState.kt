/*
 * Adapts an AnalysisRunner into a one-argument function that passes the tab state to
 * renderRestoredState.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

private class StartComponentAnalysesRenderRestoredState(
  private val runner: AnalysisRunner,
) : (AnalysisTabState) -> Unit {
  override fun invoke(state: AnalysisTabState) {
    runner.renderRestoredState(state)
  }
}
