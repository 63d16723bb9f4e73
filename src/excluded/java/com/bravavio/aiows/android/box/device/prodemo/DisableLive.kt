/*
 * A suspend receiver action that switches the live control off.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class DisableLive : suspend ProAgentLiveControl.() -> Unit {

    override suspend operator fun invoke(control: ProAgentLiveControl) {
        control.setEnabled(false)
    }
}
