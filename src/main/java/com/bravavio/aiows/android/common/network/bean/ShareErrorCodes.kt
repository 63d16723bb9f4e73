/*
 * Error code strings, all prefixed with share/ as one namespace.
 */
package com.bravavio.aiows.android.common.network.bean

/** 分享创建接口错误码常量 */
object ShareErrorCodes {
    const val CONFIG_UNAVAILABLE = "share/config-unavailable"
    const val SOURCE_NOT_COMPLETE = "share/source-not-complete"
    const val SOURCE_NOT_FOUND = "share/source-not-found"
}
