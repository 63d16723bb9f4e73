/*
 * Tells the MR20 import lifecycle that Wi-Fi recovery was abandoned for one import identity.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20WifiRecoveryAbandonedStep(private val lifecycle: Mr20ImportLifecycle) {
    operator fun invoke(identity: ImportTaskIdentity) {
        lifecycle.onWifiRecoveryAbandoned(identity)
    }
}
