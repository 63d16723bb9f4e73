/*
 * Throws unless keyed live support matches the requested keyed flag.
 */
package com.bravavio.aiows.android.box.device.prodemo

private suspend fun ProAgentLiveControl.runSendKeyedCheck(keyed: Boolean) {
  check(supportsKeyedLive() == keyed)
}
