/*
 * Chooses the instance ID sent with phone login: null in debug builds, else the installation ID.
 */
package com.bravavio.aiows.android.auth

/**
 * 手机号登录上送的客户端实例 ID：debug 构建不上送，其余使用持久安装 ID。
 */
internal object PhoneSessionLoginPolicy {
    fun requestInstanceId(debugBuild: Boolean, installationId: String): String? {
        if (debugBuild) return null
        return installationId
    }
}
