/*
 * Collects device reply lines for one sent command until a caller-supplied predicate accepts one.
 * Each notify signal is split into non-blank lines. Error frames matching the command's family
 * become exceptions, and accepted frames are accumulated. bind is called before waiting, after
 * each signal and before returning.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.BleControlSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

internal suspend fun CoroutineScope.awaitResponses(
    line: String,
    bind: () -> Unit,
    control: Channel<BleControlSession.Signal>,
    satisfied: (String) -> Boolean
): List<String> {
    val responses = mutableListOf<String>()
    // The command's second '&'-separated field, e.g. "APP&RGB&BRIGHTNESS&5" gives "RGB"; a line
    // without '&' throws IndexOutOfBoundsException.
    val header = line.split('&')[1]
    bind()
    while (true) {
        when (val signal = control.receive()) {
            BleControlSession.Signal.Failed ->
                throw ProDemoLinkUnconfirmedException()

            is BleControlSession.Signal.Notify -> for (packet in signal.text.split('\n').filter { it.isNotBlank() }) {
                // ROUTE replies may arrive with an extra CONTROL segment, which is dropped before
                // parsing so the family can match the header.
                val acceptedHeader = if (header == "ROUTE") {
                    packet.replaceFirst(
                        "MCU&CONTROL&ROUTE&",
                        "MCU&ROUTE&"
                    )
                } else {
                    packet
                }
                val parsed = ProDemoProtocol.parse(acceptedHeader)
                if (parsed is ProDemoProtocol.Frame.Error &&
                    (
                        parsed.family == header ||
                            (header in setOf("", "") && parsed.family == "REC") ||
                            (
                                line.startsWith("APP&RGB&BRIGHTNESS&") &&
                                    parsed.family == "BRIGHTNESS"
                                )
                        )
                ) {
                    // BUSY on a read query or a HEADSET or ROUTE command gets its own exception
                    // type; any other error code becomes a generic reply exception.
                    if (
                        parsed.code == "BUSY" &&
                        (line in ProDemoTransport.READ_QUERIES || header in setOf("HEADSET", "ROUTE"))
                    ) {
                        throw ProDemoQueryBusyException(parsed.family)
                    }
                    throw ProDeviceReplyException(proDeviceReplyDiagnostic(parsed.family, parsed.code))
                }
                if (
                    line.startsWith("APP&AGENT&LIVE&") &&
                    packet.startsWith("MCU&AGENT&LIVE&ERR&")
                ) {
                    throw ProDeviceReplyException(
                        proDeviceReplyDiagnostic(
                            "AGENT&LIVE",
                            packet.removePrefix("MCU&AGENT&LIVE&ERR&")
                        )
                    )
                }
                if (ProDemoTransport.acceptsFrame(line, packet)) {
                    // Allows at most 10,001 accumulated lines for LIST and 128 otherwise; one more
                    // throws IllegalStateException.
                    check(responses.size < (if (header == "LIST") 10_001 else 128)) {
                        "设备回包过多，事务终止"
                    }
                    responses += packet
                    // The satisfying packet is included in the returned list.
                    if (satisfied(packet)) {
                        bind()
                        return responses
                    }
                }
            }
        }
        bind()
    }
}
