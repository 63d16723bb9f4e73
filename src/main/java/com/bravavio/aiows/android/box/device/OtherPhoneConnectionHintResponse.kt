/*
 * Hint request result, where success defaults to false and data to null.
 */
package com.bravavio.aiows.android.box.device

data class OtherPhoneConnectionHintResponse(
    val success: Boolean = false,
    val data: OtherPhoneConnectionHintData? = null
)
