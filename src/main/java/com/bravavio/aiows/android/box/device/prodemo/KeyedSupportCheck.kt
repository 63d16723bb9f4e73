/*
 * Asks the control whether it supports keyed live, as a boolean.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class KeyedSupportCheck(private val control: ProAgentLiveControl) {
    suspend operator fun invoke(): Boolean = control.supportsKeyedLive()
}
