package com.aliyun.emas.apm.remote.log

/**
 * What [RemoteLogClient] sends to the remote diagnosis service: the device id, and for a log post
 * the log content.
 */
class MessageInfo(
    var deviceId: String? = null,
    var content: String? = null,
)
