/*
 * Asks the control for its manus gestures, returned as a pair of strings.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class ManusGesturesCheck(private val control: ProAgentLiveControl) {
    suspend operator fun invoke(): Pair<String, String> = control.manusGestures()
}
