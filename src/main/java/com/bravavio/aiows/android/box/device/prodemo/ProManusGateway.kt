/*
 * Maps two known https API origins to a direct server profile with a fixed IP and port, and
 * returns null for any other origin.
 */
package com.bravavio.aiows.android.box.device.prodemo

import okhttp3.HttpUrl

object ProManusGateway {
    // Only a bare https origin on the default port maps to a direct server profile.
    internal fun endpoint(
        origin: HttpUrl
    ): ProServerProfilesControl.Profile? {
        if (!origin.isHttps ||
            origin.port != 443 ||
            origin.encodedPath != "/" ||
            origin.query != null ||
            origin.fragment != null ||
            origin.username.isNotEmpty() ||
            origin.password.isNotEmpty()
        ) return null
        // An unknown host leaves the whole function with null from this else branch.
        val ip = when (origin.host) {
            "api.service.example" -> "203.0.113.10"
            "api-global.service.example" -> "203.0.113.20"
            else -> return null
        }
        // Both hosts share the same port, 9450, and only the IP differs.
        return ProServerProfilesControl.Profile(
            "manuslive", "-", ip, 9450
        )
    }
}
