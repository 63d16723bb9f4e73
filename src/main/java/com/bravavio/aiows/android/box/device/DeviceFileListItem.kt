/*
 * One device file list entry: a directory row or a file row.
 */
package com.bravavio.aiows.android.box.device

sealed class DeviceFileListItem {
    data class Directory(val row: DeviceFileDirectoryRow) : DeviceFileListItem()

    internal data class File(val row: DeviceFileRow) : DeviceFileListItem()
}
