/*
 * Groups the account epoch token, numeric device id and device session that together identify one
 * clock sync.
 */
package com.bravavio.aiows.android.box.device.clock

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.DeviceSessionIdentity

data class ClockSyncIdentity(
    val account: AccountEpochToken,
    val deviceId: Int,
    val session: DeviceSessionIdentity
)
