/*
 * Wraps a single guide state with a success flag; data may be null.
 */
package com.bravavio.aiows.android.common.network.bean

data class GuideStateResponse(
    val success: Boolean,
    val data: GuideState?
)
