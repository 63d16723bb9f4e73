/*
 * Reads the control's mode and parses it, answering true only for NORMAL.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class IsNormalModeStep : suspend (ProAgentControl) -> Boolean {
    override suspend fun invoke(control: ProAgentControl): Boolean {
        val mode = control.mode()
        // A null parse result gives false.
        return ProAgentControl.parseMode(mode)?.let { it.first == "NORMAL" } ?: false
    }
}
