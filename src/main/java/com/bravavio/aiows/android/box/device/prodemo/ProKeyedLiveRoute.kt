/*
 * Hosts are compared case-insensitively and UDP ports exactly, and the hera profile is checked
 * before the built-in default endpoint.
 */
package com.bravavio.aiows.android.box.device.prodemo

/** Classifies a card's live endpoint against the known server profiles. */
internal enum class ProKeyedLiveRoute {
    HERA,
    DEVICE_DEFAULT,
    UNKNOWN;

    companion object {
        const val DE_HOST = "live.relay.example"
        const val DE_PORT = 9448
        /**
         * Builds a new Profile from the default host and port on every read.
         */
        internal val deProfile: ProServerProfilesControl.Profile
            get() = ProServerProfilesControl.Profile(
                "agentlive", "-", DE_HOST, DE_PORT,
            )

        internal fun classify(
            card: ProServerProfilesControl.Profile?,
            hera: ProServerProfilesControl.Profile?,
        ): ProKeyedLiveRoute = when {
            // Hera is checked first, so a card that matches both profiles is classed as HERA.
            hera != null && card?.host.equals(hera.host, ignoreCase = true) && card?.udpPort == hera.udpPort -> HERA
            // A null card cannot match here, because a null host never equals DE_HOST.
            card?.host.equals(DE_HOST, ignoreCase = true) && card?.udpPort == DE_PORT -> DEVICE_DEFAULT
            else -> UNKNOWN
        }
    }
}
