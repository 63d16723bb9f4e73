package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.box.filesync.TrustedPrefixStore
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * Clears both the in-memory trusted prefix and the stored "trusted_prefix_bytes" preference so
 * neither carries over an account switch.
 */
internal fun clearTrustedPrefix() {
    // The first three parameters keep their defaults; only the two clear actions are supplied.
    DeviceTransferLocalTestMode.clearTrustedPrefixForAccountSwitch(
        normalClear = TrustedPrefixStore::clear,
        normalRemoveSync = {
            SharedPreferencesUtil.removeKeySync("trusted_prefix_bytes")
        },
    )
}
