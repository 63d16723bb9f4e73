package com.bravavio.aiows.android.common.utils

/**
 * 「划掉状态」的平台无关接口。
 *
 * - [apply]：对 [target] 加删除线样式。
 * - [remove]：移除 [target] 上的删除线样式。
 * - [toggle]：没有删除线就加，有就移除。
 */
interface StrikethroughStyle {
    /**
     * Target is typed Any, so each implementation decides which target types it accepts.
     */
    fun apply(target: Any)
    fun remove(target: Any)
    fun toggle(target: Any)
}
