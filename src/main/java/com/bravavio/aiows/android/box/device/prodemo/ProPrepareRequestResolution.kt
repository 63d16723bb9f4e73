/*
 * Holds whether a prepare request resolved and its meeting; unavailable means resolved without
 * one.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProPrepareRequestResolution(val resolved: Boolean, val meeting: ProMeeting?) {
    val unavailable: Boolean
        get() = resolved && meeting == null
}
