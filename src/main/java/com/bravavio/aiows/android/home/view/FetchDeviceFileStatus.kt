package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.filesync.DeviceFileStatusRequest
import com.bravavio.aiows.android.box.filesync.DeviceFileStatusResponse
import com.bravavio.aiows.android.common.network.ApiClient

import kotlinx.coroutines.rx3.await

/** Requests the backend file status for a single item. */
private suspend fun fetchDeviceFileStatus(
    request: DeviceFileStatusRequest.Item
): DeviceFileStatusResponse =
    ApiClient.apiService.deviceFileStatus(DeviceFileStatusRequest(listOf(request))).await()
