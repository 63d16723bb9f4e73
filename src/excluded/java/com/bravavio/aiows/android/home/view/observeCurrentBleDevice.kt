/*
 * For each non-null current BLE device, this may prompt for AI consent. If the permission guide
 * has not been shown and permissions are incomplete, it also requests paired-device permission; a
 * null device is only logged.
 */
package com.bravavio.aiows.android.home.view

import android.util.Log

private suspend fun HomeFragment.observeCurrentBleDevice() {
    bleDeviceManager.currentDevice.collect { device ->
        if (device != null) {
            Log.d("HomeFragment", "设备信息已加载: ${device.name}")
            maybePromptAiConsentForBox()
            // 权限引导未展示过且权限不全时，为已配对设备请求权限
            if (!blePermissionGuideShown && !permissionManager.hasAllPermissions()) {
                requestPairedDevicePermission("server_paired_device")
            }
        } else {
            Log.d("HomeFragment", "设备已断开")
        }
    }
}
