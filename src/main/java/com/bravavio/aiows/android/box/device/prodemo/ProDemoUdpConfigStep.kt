/*
 * Reconciles the current UDP endpoint with the expected one through ProUdpConfiguration and
 * returns its endpoint list.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun ProDemoPort.udpConfigStep(
    expected: ProDemoProtocol.Frame.Endpoint,
    current: ProDemoProtocol.Frame.Endpoint
): List<ProDemoProtocol.Frame.Endpoint> =
    ProUdpConfiguration(this).apply(expected, current)
