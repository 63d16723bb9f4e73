/*
 * Wraps a stored last connection as a historical hint with a fixed 120-second validity, keeping
 * the id, platform, model and confirmation time.
 */
package com.bravavio.aiows.android.box.device

data class OtherPhoneLastConnection(
    val deviceId: Int,
    val platform: String,
    val phoneModel: String?,
    val lastConfirmedAt: String,
) {
    fun asHint(): OtherPhoneConnectionHint = OtherPhoneConnectionHint(
        deviceId = deviceId,
        platform = platform,
        phoneModel = phoneModel,
        lastConfirmedAt = lastConfirmedAt,
        validForSeconds = 120,
        historical = true,
    )
}
