package com.bravavio.aiows.android.box.device.prodemo

/**
 * Pro Agent控制上下文：
 * 在会话检查之间以ProAgentControl执行操作。
 * */
internal fun <T> withAgentControlBlock(operation: suspend (ProAgentControl) -> T): suspend (ProDemoPort, () -> Unit) -> T = { port, guard ->
    guard()

    val result = operation(ProAgentControl(port))

    // 结束后再核对一次会话，失效连接不当作完成。
    guard()

    result
}
