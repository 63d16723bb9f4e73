package com.bravavio.aiows.android.box.device.cellular

import com.bravavio.aiows.android.box.device.BleControlSession

import kotlinx.coroutines.channels.Channel

/**
 * Drains [signals] for the CPR frames of a read-back, collecting URL fragments into [urls] and
 * returning the STATE frame once an END with a matching config version arrives and the URL
 * fragments assemble completely — or null on a failed signal, a missing or mismatched STATE, or
 * incomplete URL fragments.
 */
internal suspend fun readStateFrames(
    signals: Channel<BleControlSession.Signal>,
    urls: MutableList<CellularBleProtocol.CprFrame.Url>
): CellularBleProtocol.CprFrame.State? {
    var state: CellularBleProtocol.CprFrame.State? = null
    while (true) {
        when (val signal = signals.receive()) {
            BleControlSession.Signal.Failed -> return null
            is BleControlSession.Signal.Notify -> {
                // Unparseable notifications fall through to null and are ignored.
                when (val frame = CellularBleProtocol.parseCpr(signal.text)) {
                    is CellularBleProtocol.CprFrame.State -> state = frame
                    is CellularBleProtocol.CprFrame.Url -> urls.add(frame)
                    is CellularBleProtocol.CprFrame.End -> {
                        val current = state
                        // STATE and END must carry the same config version, otherwise they may
                        // belong to different reads.
                        if (current == null || current.configVersion != frame.configVersion) {
                            cellularLog("CPR 读回不自洽（STATE 缺失或版本与 END 不一致），按读不到处理")
                            return null
                        }
                        // The assembled URL is only a completeness check against urlLength. The
                        // caller reassembles from urls if it needs the text.
                        if (CellularBleProtocol.assembleUrl(urls, current.urlLength) == null) {
                            cellularLog(
                                "CPR 的 URL 分片不完整，按读不到处理: urlLen=${current.urlLength} 片数=${urls.size}"
                            )
                            return null
                        }
                        return current
                    }
                    null -> Unit
                }
            }
        }
    }
}
