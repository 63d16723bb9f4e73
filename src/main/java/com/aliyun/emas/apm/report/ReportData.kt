/*
 * Holds one event to report: its id and time, JSON payload, sampling rate, SDK, session and
 * optional app, device, user, file or path details.
 */
package com.aliyun.emas.apm.report

import java.io.File

import org.json.JSONObject

data class ReportData(val eventId: String,
                      val eventTime: Long,
                      val launchTime: Long? = null,
                      val payload: JSONObject,
                      val sdk: Sdk,
                      val appInfo: AppInfo? = null,
                      val sampleRate: Float,
                      var sessionId: String?,
                      var file: File? = null,
                      val deviceInfo: DeviceInfo? = null,
                      var path: String? = null,
                      val needResponse: Boolean = false,
                      val user: JSONObject? = null) {

    /**
     * These three mutable fields sit outside the constructor, so the data class leaves them out of
     * the equals, hashCode, copy and toString it generates.
     */
    var success: Boolean = false
    var errorMsg: String? = null
    var response: String? = null

}
