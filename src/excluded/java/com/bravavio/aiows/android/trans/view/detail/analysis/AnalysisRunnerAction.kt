/*
 * Packs five values into a no-argument callable that, when invoked, forwards them unchanged to
 * AnalysisRunner.lambdaAction.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

class AnalysisRunnerAction(
  private val list: List<*>,
  private val runner: AnalysisRunner,
  private val otherList: List<*>,
  private val names: Set<*>,
  private val key: String,
) : () -> Unit {
  override fun invoke() {
    AnalysisRunner.lambdaAction(list, runner, otherList, names, key)
  }
}
