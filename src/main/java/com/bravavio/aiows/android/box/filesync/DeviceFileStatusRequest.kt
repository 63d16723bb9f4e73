/*
 * Request body listing device files whose status is queried; Gson maps most item fields to
 * snake_case keys, while dir and duration keep their property names.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.annotations.SerializedName

data class DeviceFileStatusRequest(
    val files: List<Item>,
) {
    data class Item(
        @SerializedName("device_file_key") val deviceFileKey: String,
        @SerializedName("device_mac") val deviceMac: String,
        val dir: String,
        @SerializedName("recording_id") val recordingId: String,
        @SerializedName("file_name") val fileName: String,
        @SerializedName("file_size") val fileSize: Long,
        val duration: Int,
    )
}
