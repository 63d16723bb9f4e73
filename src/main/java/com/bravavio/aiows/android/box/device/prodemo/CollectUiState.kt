/*
 * Renders every state the model's state flow emits, in emission order.
 */
package com.bravavio.aiows.android.box.device.prodemo

/**
 * 协程：收集状态流并同步渲染。
 * @receiver 当前活动
 */
internal suspend fun ProDemoActivity.collectUiState() {
    model.state.collect { render(it) }
}
