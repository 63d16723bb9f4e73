/*
 * Names which device's hint is requested and which client instance asks.
 */
package com.bravavio.aiows.android.box.device

data class OtherPhoneConnectionHintRequest(
    val deviceId: Int,
    val clientInstanceId: String
)
