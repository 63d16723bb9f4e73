/*
 * Requires that the control's keyed live profile, classified against the given endpoint, routes to
 * HERA; any other route throws IllegalStateException.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class KeyedRouteCheck(
    private val endpoint: ProServerProfilesControl.Profile
) : suspend ProAgentLiveControl.() -> Unit {
    override suspend operator fun invoke(control: ProAgentLiveControl) {
        val profile = control.keyedLiveProfile()
        if (ProKeyedLiveRoute.classify(profile, endpoint) != ProKeyedLiveRoute.HERA) {
            throw IllegalStateException("Check failed.")
        }
    }
}
