/*
 * Request body pairing the email to bind with its verification code.
 */
package com.bravavio.aiows.android.common.network.bean

data class BindEmailVerifyRequest(
    val email: String,
    val code: String
)
