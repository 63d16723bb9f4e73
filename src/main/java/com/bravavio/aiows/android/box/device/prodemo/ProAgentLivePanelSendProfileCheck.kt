/*
 * Throws unless the keyed live profile equals the route's deProfile.
 */
package com.bravavio.aiows.android.box.device.prodemo

private suspend fun ProAgentLiveControl.runSendProfileCheck() {
  check(keyedLiveProfile() == ProKeyedLiveRoute.deProfile)
}
