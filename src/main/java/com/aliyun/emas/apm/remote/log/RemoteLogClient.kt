/*
 * Sends requests to the remote diagnosis service through the shared Reporter and waits for the
 * reply. pullMsg and sendMsg each wrap device data in a ReportData whose event id and path name
 * the endpoint, then call reportSync. A successful reply becomes a LogResponse. Every failure,
 * whether a false success flag, a missing response or a thrown exception, is logged and returned
 * as null.
 */
package com.aliyun.emas.apm.remote.log

import com.aliyun.emas.apm.logger.Logger
import com.aliyun.emas.apm.report.ReportData
import com.aliyun.emas.apm.report.Reporter
import com.aliyun.emas.apm.report.Sdk
import org.json.JSONObject

/**
 * 远程诊断微服务的client
 */
class RemoteLogClient(private val reporter: Reporter, private val logger: Logger) {

    /**
     * 拉取反馈信息，同步接口
     */
    fun pullMsg(messageInfo: MessageInfo): LogResponse? {
        try {
            val payload = JSONObject()
            payload.put("deviceId", messageInfo.deviceId)
            
            // needResponse is set because the method has nothing to return without
            // result.response. eventId and path carry the same endpoint name.
            val reportData = ReportData(
                eventId = "device/tlog/pull",
                eventTime = System.currentTimeMillis(),
                payload = payload,
                sdk = Sdk("2.6.0", "tlog"),
                sampleRate = 1.0f,
                sessionId = null,
                path = "device/tlog/pull",
                needResponse = true
            )
            
            val result = reporter.reportSync(reportData)
            // A success with no response is treated as a failure, so callers get null and cannot
            // tell it apart from a thrown error.
            if (result.success && result.response != null) {
                val logResponse = LogResponse()
                logResponse.response = result.response
                return logResponse
            } else {
                logger.w("RemoteLog pullMsg failed: success=${result.success}, response=${result.response}")
                return null
            }
        } catch (e: Exception) {
            logger.w("RemoteLog pullMsg error: ${e.message}", e)
            return null
        }
    }

    /**
     * 发送日志，同步接口
     */
    fun sendMsg(messageInfo: MessageInfo): LogResponse? {
        try {
            val payload = JSONObject()
            payload.put("content", messageInfo.content)
            payload.put("deviceId", messageInfo.deviceId)
            
            // Same shape as pullMsg except for the added content field and the post endpoint.
            val reportData = ReportData(
                eventId = "device/tlog/post",
                eventTime = System.currentTimeMillis(),
                payload = payload,
                sdk = Sdk("2.6.0", "tlog"),
                sampleRate = 1.0f,
                sessionId = null,
                path = "device/tlog/post",
                needResponse = true
            )
            
            val result = reporter.reportSync(reportData)
            if (result.success && result.response != null) {
                val logResponse = LogResponse()
                logResponse.response = result.response
                return logResponse
            } else {
                logger.w("RemoteLog sendMsg failed: success=${result.success}, response=${result.response}")
                return null
            }
        } catch (e: Exception) {
            logger.w("RemoteLog sendMsg error: ${e.message}", e)
            return null
        }
    }
}
