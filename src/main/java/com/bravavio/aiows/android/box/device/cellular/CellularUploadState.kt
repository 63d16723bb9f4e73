/*
 * Merges the cellular state response bean into one non-null snapshot; `from` fills missing data
 * with defaults so callers never handle a partial bean.
 */
package com.bravavio.aiows.android.box.device.cellular

import com.bravavio.aiows.android.common.network.bean.CellularStateBean

/**
 * 呈现用快照：上传开关 + 设备同步态 + 服务可用性，合成一份。
 */
data class CellularUploadState(
    /** 上传开关（`upload_enabled`）。 */
    val uploadEnabled: Boolean,
    /** 设备实际同步态。 */
    val syncState: CellularSyncState,
    /** 服务端是否提供该功能（`service_available`）。 */
    val serviceAvailable: Boolean
) {
    /**
     * With a null bean, uploadEnabled is false and serviceAvailable is true; only an explicit
     * false marks the service unavailable.
     */
    companion object {
        /**
         * `bean` 为 `null` 或字段缺失时：开关视为关闭，服务视为可用。
         */
        fun from(bean: CellularStateBean?): CellularUploadState =
            CellularUploadState(
                uploadEnabled = bean?.upload_enabled == true,
                syncState = CellularSyncState.fromApiValue(bean?.sync_state),
                serviceAvailable = bean?.service_available != false
            )
    }
}
