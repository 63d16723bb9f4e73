/*
 * Shows the unconfirmed cloud-stop message once, after the awaited cloud end reports false.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.view.View
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.R
import kotlinx.coroutines.Deferred
import kotlin.Pair

private suspend fun ProAgentLivePanel.updateManusDiagnostic(
    current: Pair<BleClient, Long>,
    cloudEnd: Deferred<Boolean>
) {
    // The checks run in order and stop at the first false, so runManusCurrentPage runs only after
    // a false result, and a replaced endRequest suppresses the message.
    if (!cloudEnd.await() &&
        runManusCurrentPage(current) &&
        endRequest == cloudEnd &&
        binding.manusDiagnostic.visibility != View.VISIBLE
    ) {
        binding.manusDiagnostic.setText(R.string.pro_agent_live_cloud_stop_unconfirmed)
        binding.manusDiagnostic.visibility = View.VISIBLE
    }
}
