/*
 * Forwards a version number and issued URL, unchanged, to the transport's confirmIssued as a
 * suspend call.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class DeliveryConfirmIssued(private val receiver: ProDemoTransport) : suspend (Int, String) -> Unit {
    override suspend fun invoke(version: Int, issuedUrl: String) = receiver.confirmIssued(version, issuedUrl)
}
