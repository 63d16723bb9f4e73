/*
 * Body for the phone verification step: the phone number and its code.
 */
package com.bravavio.aiows.android.common.network.bean

data class BindPhoneVerifyRequest constructor(
    val phone: String,
    val code: String,
)
