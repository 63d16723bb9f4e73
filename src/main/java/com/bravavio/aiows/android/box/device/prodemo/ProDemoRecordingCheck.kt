/*
 * Throws IllegalStateException unless the parsed mode's first value is NORMAL and a parsed status
 * exists and is not busy.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun requireRecordingMode(control: ProAgentControl) {
    check(ProAgentControl.parseMode(control.mode())?.first == "NORMAL") { "Switch the card to recording mode" }
    val current = ProAgentControl.parseStatus(control.status())
    check(current != null && !current.busy) { "Voice conversation is active" }
}
