/*
 * Reads back the Manus profile and throws ProDeviceReplyException unless it equals the expected
 * endpoint.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun ProAgentLiveControl.checkManusEndpoint(
    endpoint: ProServerProfilesControl.Profile
) {
    if (manusProfile() != endpoint) throw ProDeviceReplyException("MANUSLIVE&READBACK_MISMATCH")
}
