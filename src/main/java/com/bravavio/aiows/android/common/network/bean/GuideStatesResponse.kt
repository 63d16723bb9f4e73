/*
 * Wraps a list of guide states with a success flag; data may be null.
 */
package com.bravavio.aiows.android.common.network.bean

data class GuideStatesResponse(
    val success: Boolean,
    val data: GuideStatesData?
)
