package com.bravavio.aiows.android.fignote.data

/**
 * patch 字段三态：“保持原值”与“清空为 null”在类型上可区分。
 * - [Keep]：本次不动该字段。
 * - [Clear]：把字段显式清为 null。
 * - [Value]：给一个新值。
 *
 * [Keep] 与 [Clear] 不携带值，所以用 `object` 单例跨所有 `FieldEdit<T>` 实例共用。
 */
sealed class FieldEdit<out T> {
    /** 本次不动该字段，保持原值。 */
    object Keep : FieldEdit<Nothing>()

    /** 显式清空为 null。 */
    object Clear : FieldEdit<Nothing>()

    /** 设为给定新值。 */
    data class Value<T>(val value: T) : FieldEdit<T>()
}
