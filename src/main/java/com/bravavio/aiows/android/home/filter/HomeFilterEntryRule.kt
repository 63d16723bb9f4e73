package com.bravavio.aiows.android.home.filter

/**
 * 首页工具条筛选入口的显隐规则。
 */
object HomeFilterEntryRule {
    /** 返回是否显示首页工具条筛选入口:非多选态时显示。 */
    fun shouldShow(multiSelectActive: Boolean): Boolean = !multiSelectActive
}
