/*
 * True only when the exchange succeeded and mtu covers a positive frameBytes plus three, so 20
 * needs 23.
 */
package com.bravavio.aiows.android.box.device

internal fun isHandshakeKeyMtuReady(mtu: Int, success: Boolean, frameBytes: Int): Boolean =
    success && frameBytes > 0 && mtu >= frameBytes + 3
