/*
 * Pairs an upload outcome with a flag telling whether the failure came from the endpoint network.
 */
package com.bravavio.aiows.android.upload

data class OssUploadAttempt(
    val outcome: OssOutcome,
    /** 本次失败是否为端点网络失败。 */
    val endpointNetworkFailure: Boolean,
)
