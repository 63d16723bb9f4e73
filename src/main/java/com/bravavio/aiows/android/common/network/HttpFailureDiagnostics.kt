/*
 * Turns a URL path into a route that can be grouped. Any whole segment that matches a UUID, a
 * letter-prefixed underscore id, or a run of six or more digits becomes {id}, so
 * /users/1234567/files gives /users/{id}/files.
 */
package com.bravavio.aiows.android.common.network

/** HTTP 网络失败诊断：把路径中的 id 类片段替换为 `{id}`，得到可聚合的路由。 */
internal object HttpFailureDiagnostics {
    private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F-]{27,}")
    private val prefixedId = Regex("[A-Za-z]{1,16}_[A-Za-z0-9_-]+")
    private val longNumber = Regex("\\d{6,}")

    fun route(encodedPath: String): String =
        encodedPath
            .split('/')
            .joinToString("/") { segment ->
                if (uuid.matches(segment) || prefixedId.matches(segment) || longNumber.matches(segment)) "{id}" else segment
            }
}
