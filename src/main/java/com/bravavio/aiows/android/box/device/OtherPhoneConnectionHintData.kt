/*
 * Picks the hint to display for a device at a given elapsed time.
 */
package com.bravavio.aiows.android.box.device

data class OtherPhoneConnectionHintData(
    val hint: OtherPhoneConnectionHint? = null,
    val lastConnection: OtherPhoneLastConnection? = null
) {
    fun displayHint(deviceId: Int, elapsedMillis: Long): OtherPhoneConnectionHint? {
        hint?.takeIf { it.isUsable(deviceId, elapsedMillis) }?.let { return it }
        // Otherwise tries the last connection's hint, under the same usability check.
        return lastConnection?.asHint()?.takeIf { it.isUsable(deviceId, elapsedMillis) }
    }
}
