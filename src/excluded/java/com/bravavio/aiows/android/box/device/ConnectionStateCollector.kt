/*
 * Collects pairing feedback for the connect screen and, while an attempt owned by the current
 * account is still running, switches the screen to the binding or initialization state that the
 * policy matches to the target device and epochs.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(private val activity: DeviceConnectActivity) :
    FlowCollector<DevicePairingFeedbackEvidence> {

        override suspend fun emit(evidence: DevicePairingFeedbackEvidence) {
            // Feedback is ignored if the screen is closing, provisioning is done, a result already
            // arrived, no connection is running or another account owns pairing.
            if (activity.isFinishing || activity.isDestroyed ||
                activity.provisioningCompleted || activity.hasConnectionResult ||
                !activity.isConnecting || !activity.ownsPairingAccount()
            ) return
            when (DevicePairingFeedbackPolicy.matchingKind(
                evidence,
                DeviceRef(activity.targetDevice.address, activity.targetDeviceType),
                activity.pairingEpoch,
                activity.pairingTransportEpoch
            )) {
                DevicePairingFailureKind.ACCOUNT_CONFIRMATION -> activity.showBindingState()
                DevicePairingFailureKind.INITIALIZATION -> activity.showInitializationState()
                // A null kind means the evidence does not match this device or epoch.
                null -> return
                else -> {}
            }
        }

}
