/*
 * Binds an AnalysisRunner so that invoking with a tab state calls its renderRestoredState.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

private class StartCustomComponentAnalysisRenderRestoredState(
  private val runner: AnalysisRunner,
) : (AnalysisTabState) -> Unit {
  override fun invoke(state: AnalysisTabState) {
    runner.renderRestoredState(state)
  }
}
