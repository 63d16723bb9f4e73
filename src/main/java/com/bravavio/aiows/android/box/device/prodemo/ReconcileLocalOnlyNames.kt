package com.bravavio.aiows.android.box.device.prodemo

import kotlin.Unit

/**
 * 本地离线文件列表核对块：
 * 通过ProLocalOnlyRouting读取端口上的文件名集合。
 * */
internal fun reconcileLocalOnlyNames(): suspend (ProDemoPort, () -> Unit) -> Set<String> = { port, guard ->
    ProLocalOnlyRouting(port).files()
}
