package com.bravavio.aiows.android.box.filesync

/**
 * 以函数引用形式提供 store.automaticFileAllowed，供按文件名判断是否允许自动导入。
 */
internal fun dismissedFileAllowedRef(store: DismissedDeviceFileStore): (String) -> Boolean =
    store::automaticFileAllowed
