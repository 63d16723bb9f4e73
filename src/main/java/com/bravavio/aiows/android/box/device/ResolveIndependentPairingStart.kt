package com.bravavio.aiows.android.box.device

import android.bluetooth.BluetoothDevice
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.DeviceItem
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse

/**
 * How an independent pairing starts: the credential realm of the device, the action shown when a
 * new key has to be made, and the account's server record of the same device, if any.
 */
internal data class IndependentPairingStart(
    val realm: BleCredentialRealm,
    val choice: DeviceKeyRealmChoice,
    val conflict: DeviceItem?,
)

/**
 * A valid local key the stored bind may use needs no new credential (NONE); no local key and no
 * stored bind for a device the account's server list already holds needs a new one (NEW); anything
 * else, a device new to the account included, is UNKNOWN. [hera] is the Hera record the start
 * continues, when there is one. [requiresPreBleKey] is accepted from the caller and not read.
 */
internal fun DeviceConnectActivity.resolveIndependentPairingStart(
    hera: DeviceItem?,
    device: BluetoothDevice,
    fetched: DevicesListResponse,
    localKey: String?,
    state: DeviceBindingState?,
    requiresPreBleKey: Boolean,
): IndependentPairingStart {
    val mac = DeviceBindingState.normalizeMac(device.address)
    val conflict = hera ?: fetched.data?.device_list?.firstOrNull { DeviceBindingState.normalizeMac(it.device_mac) == mac }
    val keyUsable = !localKey.isNullOrBlank() && KeyManager.getInstance(this).isValidKeyFormat(localKey)
    val realm = when {
        keyUsable && state != null && DeviceBindingKeyAttempt.permitsServerBindKey(state, localKey!!) -> BleCredentialRealm.NONE
        !keyUsable && state == null && conflict != null -> BleCredentialRealm.NEW
        else -> BleCredentialRealm.UNKNOWN
    }
    val choice = when {
        conflict != null -> DeviceKeyRealmChoice.CONTINUE_ACCOUNT_BINDING
        state?.isKeyRejected == true -> DeviceKeyRealmChoice.RESET_AND_BIND
        else -> DeviceKeyRealmChoice.BIND_DIRECTLY
    }
    return IndependentPairingStart(realm, choice, conflict)
}

/** The action named when the page binds directly: continuing the account's binding when the server knows the device. */
internal fun DeviceConnectActivity.errorFallbackActionRes(conflict: DeviceItem?): String =
    getString(if (conflict != null) R.string.pairing_continue_binding else R.string.pairing_continue_setup)
