/*
 * Pairs write and receive. write records an outstanding battery or firmware query only after
 * dispatch succeeds. receive consumes one outstanding reply for the same epoch and returns that
 * entry's proof token.
 */
package com.ralsanix.ai.box.sdk.ble

/**
 * 按会话代次跟踪电池/固件查询的待应答次数。
 *
 * 每次写入成功后更新该类型的待处理次数；计数封顶，防止 `Int.MAX_VALUE + 1` 溢出后
 * 出现零计数。确认代次表示“某次查询在传输成功之后发出”，而不是“此次写入后续一定
 * 收到回包”。已有确认代次待处理时，同类型的新查询会被拒绝。
 */
internal class CardInfoQueryTrace {

    enum class Kind { BATTERY, FIRMWARE }

    private var epoch = Long.MIN_VALUE
    private var nextProof = 0L
    var lastProof: Long? = null
        @Synchronized get
        private set
    private val pending = mutableMapOf<Kind, Pending>()

    @Synchronized
    fun write(epoch: Long, kind: Kind, proof: Boolean, dispatch: () -> Boolean): Boolean {
        resetFor(epoch)
        val current = pending[kind]
        // A proof query is refused when any entry of its kind exists, and any query is refused
        // while a proof is pending; in both cases dispatch is never called.
        if (proof && current != null) return false
        if (current?.proof != null) return false
        if (!dispatch()) return false
        val token = if (proof) {
            nextProof += 1L
            nextProof.also { lastProof = it }
        } else {
            null
        }
        val baseCount = current?.count ?: 0
        // Example: a count of 3 becomes 4, while Int.MAX_VALUE - 1 and Int.MAX_VALUE both yield
        // Int.MAX_VALUE.
        pending[kind] = Pending(count = baseCount.coerceAtMost(Int.MAX_VALUE - 1) + 1, proof = token)
        return true
    }

    @Synchronized
    fun receive(epoch: Long, kind: Kind): Long? {
        // A stale epoch returns null and leaves all state untouched; only write resets it.
        if (this.epoch != epoch) return null
        val current = pending[kind] ?: return null
        if (current.count == 1) pending.remove(kind) else pending[kind] = current.copy(count = current.count - 1)
        return current.proof
    }

    private fun resetFor(epoch: Long) {
        if (this.epoch == epoch) return
        this.epoch = epoch
        pending.clear()
        lastProof = null
    }

    private data class Pending(val count: Int, val proof: Long?)
}
