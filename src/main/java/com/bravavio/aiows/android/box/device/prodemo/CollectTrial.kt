/*
 * Re-renders the latest UI state whenever the trial flow emits.
 */
package com.bravavio.aiows.android.box.device.prodemo

/**
 * 协程：收集试用状态并重新渲染当前状态。
 * @receiver 当前活动
 */
internal suspend fun ProDemoActivity.collectTrial() {
    model.trial.collect { render(model.state.value) }
}
