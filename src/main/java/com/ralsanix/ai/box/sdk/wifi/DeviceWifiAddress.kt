package com.ralsanix.ai.box.sdk.wifi

/**
 * Address of the recorder's hotspot file server. The JVM system property `hera.device.wifi`
 * (`host:port`) overrides the device's fixed address; runs and tests point it at the Wi-Fi file
 * server stand-in on loopback (stubs/device/WifiFileServerStandIn.kt).
 */
object DeviceWifiAddress {
    const val PROPERTY = "hera.device.wifi"

    fun host(default: String): String =
        System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.substringBeforeLast(':') ?: default

    fun port(default: Int): Int =
        System.getProperty(PROPERTY)?.substringAfterLast(':', "")?.toIntOrNull() ?: default
}
