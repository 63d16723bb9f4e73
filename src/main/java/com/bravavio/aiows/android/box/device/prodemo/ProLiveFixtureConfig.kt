/*
 * Holds the connection and identity settings for the live fixture; the constructor is private, so
 * instances can come only from load.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.content.Context

/** 付费直播本机诊断配置；本构建不提供该配置，load 始终抛出异常。 */
class ProLiveFixtureConfig private constructor(
    val baseUrl: String,
    val deviceId: Int,
    val ownerId: String,
    val wireId: String,
    val token: String,
    val realTingwu: Boolean,
) {
    companion object {
        fun load(context: Context): ProLiveFixtureConfig {
            error("fixture-debug")
        }
    }
}
