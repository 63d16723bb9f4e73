/*
 * Marks the guarded directory read as submitted by invoking its callback.
 */
package com.bravavio.aiows.android.box.filesync

/** 通知已提交。 */
internal fun DeviceFileCatalog.GuardedDirectoryRead.notifySubmitted() {
    onSubmitted()
}
