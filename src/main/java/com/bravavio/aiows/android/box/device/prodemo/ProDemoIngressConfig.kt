/*
 * Bundles whole and live ingress endpoints with an optional expiry and an unlimited-recording flag
 * that defaults to false.
 */
package com.bravavio.aiows.android.box.device.prodemo

import java.time.Instant

data class ProDemoIngressConfig(
    val whole: ProDemoProtocol.Frame.Endpoint,
    val live: ProDemoProtocol.Frame.Endpoint,
    val expiresAt: Instant?,
    val recordingDurationUnlimited: Boolean = false,
)
