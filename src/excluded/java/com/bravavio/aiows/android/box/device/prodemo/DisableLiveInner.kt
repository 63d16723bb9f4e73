/*
 * Switches live off; ExclusiveExchange hands it to its exchange under the panel lock.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class DisableLiveInner : suspend ProAgentLiveControl.() -> Unit {

    override suspend operator fun invoke(control: ProAgentLiveControl) {
        control.setEnabled(false)
    }
}
