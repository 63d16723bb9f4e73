/*
 * Maps headset stage and reason codes to string resource ids, and the status mapping checks the
 * connected stages first.
 */
@file:JvmName("ProHeadsetFeedbackKt")

package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.R

/**
 * Returns null for a null stage and for every stage except 5 and 6, and callers read null as not
 * connected.
 */
fun proHeadsetConnectedMessage(stage: Int?): Int? = when (stage) {
    5 -> R.string.pro_headset_connected
    6 -> R.string.pro_headset_ready
    else -> null
}

/**
 * For example, stage 7 with reason 4 gives the codec message, while stage 7 with reason 0 or above
 * 6 gives unconfirmed.
 */
fun proHeadsetStatusMessage(stage: Int, reason: Int): Int = proHeadsetConnectedMessage(stage) ?: when (stage) {
    2 -> R.string.pro_headset_scanning
    3 -> R.string.pro_headset_connecting
    4 -> R.string.pro_headset_pairing
    7 -> when {
        reason in 1..3 -> R.string.pro_headset_disconnected
        reason == 4 -> R.string.pro_headset_codec
        reason == 5 -> R.string.pro_headset_busy
        reason == 6 -> R.string.pro_headset_connection_failed
        else -> R.string.pro_headset_unconfirmed
    }
    else -> R.string.pro_headset_disconnected
}
