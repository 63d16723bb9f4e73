package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.databinding.HomeCardLayoutBinding

/** 把记录绑定到卡片布局。 */
private class BindRecordFunction(
    private val controller: Mr20DayPreviewController,
) : (HomeCardLayoutBinding, Mr20RecordUi) -> Unit {
    /**
     * Delegates to the controller so bindings always use its current state.
     */
    override fun invoke(binding: HomeCardLayoutBinding, record: Mr20RecordUi) {
        controller.bindRecord(binding, record)
    }
}
