package com.aliyun.emas.apm.remote.log

/**
 * The remote diagnosis service's reply body to a pull or post of [RemoteLogClient].
 */
class LogResponse {
    var response: String? = null
}
