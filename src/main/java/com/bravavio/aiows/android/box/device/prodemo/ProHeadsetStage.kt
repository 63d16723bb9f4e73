/*
 * Stage snapshot with an optional MAC, and both checks compare the MAC case-insensitively and
 * return false when mac is null.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProHeadsetStage(
    val number: Int,
    val reason: Int,
    val mac: String?,
) {
    fun isConnectedTo(target: String) = number in 5..6 && mac.equals(target, ignoreCase = true)

    /**
     * Only stage 7 with reason 1 or 3 qualifies.
     */
    fun mayRetryConnection(target: String) =
        number == 7 &&
            setOf(1, 3).contains(reason) &&
            mac.equals(target, ignoreCase = true)
}
