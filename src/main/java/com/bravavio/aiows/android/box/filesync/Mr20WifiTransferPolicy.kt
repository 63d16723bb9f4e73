/*
 * Allows boosting only when the policy is enabled and every file in a non-empty request has a
 * known, non-negative catalog size.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20WifiTransferPolicy(
    val enabled: Boolean,
) {
    fun canBoost(request: DeviceFileImportRequest): Boolean {
        if (!enabled || request.files.isEmpty()) return false
        return request.files.all { file ->
            val size = file.catalogSizeBytes
            size != null && size >= 0
        }
    }
}
