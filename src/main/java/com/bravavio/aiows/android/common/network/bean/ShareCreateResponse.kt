/*
 * Share creation response where success defaults to false and data may be null.
 */
package com.bravavio.aiows.android.common.network.bean

data class ShareCreateResponse(
    val success: Boolean = false,
    val data: ShareLinkVo? = null,
)
