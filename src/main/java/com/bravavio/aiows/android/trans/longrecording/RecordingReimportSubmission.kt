/*
 * Submits a prepared reimport request; on a 409 asking for a recording instance upload, it runs
 * upload with that error, then submits the same request once more. current runs between every
 * step, so throwing there aborts.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionResponse
import retrofit2.HttpException

// 长录音重导入的提交编排：首次提交与 409 触发的一次重试都走同一个门控。
suspend fun submitPreparedReimport(
    request: RecordingSessionRequest,
    current: () -> Unit,
    submit: suspend (RecordingSessionRequest) -> RecordingSessionResponse,
    upload: suspend (HttpException) -> Unit
): RecordingSessionResponse {
    current()
    try {
        val response = submit(request)
        current()
        return response
    } catch (error: HttpException) {
        // Other errors, and any failure of the retry, reach the caller unchanged.
        if (error.code() != 409 ||
            HttpErrors.peekBusinessCode(error) != "recording_instance_upload_required"
        ) throw error
        // 上传媒体前再校验一次。
        current()
        upload(error)
        // 复用同一份 request 重试。
        current()
        val response = submit(request)
        current()
        return response
    }
}
