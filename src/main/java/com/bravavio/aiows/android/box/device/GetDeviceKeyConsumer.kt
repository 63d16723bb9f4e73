/*
 * Handles a device key reply for a pairing attempt, reporting a usable key through onSuccess or a
 * failure through onFailure. Replies for a closed screen, an older attempt or a changed account
 * snapshot are dropped with neither callback run. A binding state that changed since the request
 * pauses pairing instead of calling either callback.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.bean.DeviceKeyResponse
import io.reactivex.rxjava3.functions.Consumer

internal class GetDeviceKeyConsumer(
    private val activity: DeviceConnectActivity, private val attemptGeneration: Long,
    private val accountGate: AccountEpochGate, private val account: AccountEpochGate.Snapshot,
    private val processor: DeviceBindingProcessor, private val mac: String,
    private val expectedState: DeviceBindingState?, private val keyManager: KeyManager,
    private val persistKey: Boolean,
    private val onFailure: () -> Unit,
    private val onSuccess: (String, Boolean) -> Unit
) : Consumer<DeviceKeyResponse> {

        override fun accept(deviceKey: DeviceKeyResponse) {
            if (activity.isFinishing || activity.isDestroyed ||
                attemptGeneration != activity.pairingAttemptGeneration
            ) return
            if (accountGate.snapshot() != account) {
                Log.w("DeviceConnectActivity", "账号已变更，丢弃旧账号签发的设备密钥")
                return
            }
            if (processor.currentState(mac) != expectedState) {
                activity.pausePairingForPending("设备绑定状态正在确认，请稍后重试")
                return
            }
            
            val keyFromServer = deviceKey.data?.device_key
            // A key counts only if the reply succeeded, carried a key and that key passes the
            // format check.
            if (deviceKey.success && keyFromServer != null && 
                keyManager.isValidKeyFormat(keyFromServer)) {
                // With persistKey false, storage is left untouched on both outcomes; with it true,
                // success saves the key for this mac and failure clears it.
                if (persistKey) keyManager.saveDeviceKey(mac, keyFromServer)
                onSuccess(keyFromServer, true)
            } else {
                Log.e("DeviceConnectActivity", "设备密钥为空")
                if (persistKey) keyManager.clearDeviceKey(mac)
                onFailure()
            }
        }

}
