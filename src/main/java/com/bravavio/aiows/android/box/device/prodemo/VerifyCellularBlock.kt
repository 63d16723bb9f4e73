package com.bravavio.aiows.android.box.device.prodemo

import kotlin.Unit

/**
 * 4G自检块：
 * 发送CPR查询，收到MCU&CPR&END&结束行后按版本与期望地址核对。
 * */
internal fun verifyCellularBlock(version: Int, expectedUrl: String): suspend (ProDemoPort, () -> Unit) -> Unit = { port, guard ->
    val eventLines = port.request("APP&CPR&GET") { it.startsWith("MCU&CPR&END&") }
    ProCellularReadiness.verify(eventLines, version, expectedUrl)
}
