/*
 * Registration reply; unlike the batch envelopes, data and error are declared non-null here.
 */
package com.bravavio.aiows.android.common.network.bean

data class RegisterResponse(
    val success: Boolean,
    val data: Data,
    val error: Error
) {
    data class Data(
        val user_id: String
    )
}
