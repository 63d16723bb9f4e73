/*
 * Guards outgoing commands with one closed flag under a single lock, so a command runs either
 * entirely before a close or not at all.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * 出站控制命令闸门：关闭后，经 [runIfOpen] 提交的命令不再执行，直到 [reopen]。
 */
class TransferCommandGate {
    private val lock = Any()
    private var closed = false

    /**
     * Only the caller that closes an open gate gets true.
     */
    fun tryClose(): Boolean = synchronized(lock) {
        if (closed) return false
        closed = true
        true
    }

    fun reopen() = synchronized(lock) { closed = false }

    fun isClosed(): Boolean = synchronized(lock) { closed }

    /**
     * 在同一个锁内确认闸门仍打开并执行动作。关闭先取得锁时，
     * 后续命令只能看到已关闭状态。
     */
    fun runIfOpen(action: () -> Unit): Boolean = synchronized(lock) {
        if (closed) return false
        action()
        true
    }
}
