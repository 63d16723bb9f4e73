/*
 * Queues text one character at a time and plays it back on the main thread at a steady pace. start
 * launches a loop that, every 16 ms frame, takes a batch from the queue while holding lock and
 * then hands it to onChunk after releasing it. Batch size grows with queue depth, so backlogs
 * shrink quickly. When the queue runs dry after having rendered text, the one-shot action from
 * setOnIdleOnce runs once. flushNow emits everything pending immediately, and stop cancels the
 * loop and discards the queue and idle action.
 */
package com.bravavio.aiows.android.common.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 打字机渲染器。
 *
 * 文本先入队,渲染循环每 tick 适量消费队列并回调 [onChunk],
 * 让字以约 `charPerSec` 速度匀速"流动"出来;队列较深时自适应提速(见 [drainLocked])。
 */
class TypewriterRenderer(
    private val scope: CoroutineScope,
    /**
     * 稳态速度(字符/秒)。
     */
    private val charPerSec: Int = DEFAULT_CHAR_PER_SEC,
    /**
     * 消费回调;渲染循环中在主线程上调用。
     */
    private val onChunk: (String) -> Unit,
) {

    /**
     * Guarded by lock, like idleAction and hasBeenBusy, because enqueue and flushNow may run
     * outside the render coroutine.
     */
    private val queue: ArrayDeque<Char> = ArrayDeque()
    private val lock = Any()
    private var job: Job? = null

    /** 一次性收尾动作,在队列抽干后触发。 */
    private var idleAction: (() -> Unit)? = null

    /** 标记「队列曾经消费过至少一字」;抽干后才会触发 [idleAction],空队列初始不触发。 */
    private var hasBeenBusy: Boolean = false

    /**
     * 每帧基准消费字数:由 [charPerSec] 与帧周期([FRAME_MS])向上取整算出,至少为 1。
     */
    private val baseCharsPerTick: Int = (((charPerSec * FRAME_MS + 999L) / 1000L).toInt()).coerceAtLeast(1)

    /**
     * 启动渲染循环,重复调用幂等。
     */
    fun start() {
        // Calling start again while running does nothing; after stop, job is null, so start
        // launches a new loop.
        if (job?.isActive == true) return
        // Main.immediate means onChunk and the idle action run on the main thread, without a
        // re-dispatch if start is already called there.
        job = scope.launch(Dispatchers.Main.immediate) {
            while (isActive) {
                // 持锁窗口故意最小化,UI 回调不在持锁期间跑
                val chunk: String? = synchronized(lock) {
                    // hasBeenBusy is set only when characters are actually taken, so an idle
                    // action never fires on a queue that has always been empty.
                    if (queue.isEmpty()) null else drainLocked().also { hasBeenBusy = true }
                }
                if (chunk == null) {
                    // 空闲分支:同样用极小 synchronized,触发一次性 idle action 后置空
                    val action: (() -> Unit)? = synchronized(lock) {
                        when {
                            // All three conditions must hold, and clearing both fields means a
                            // later idle action needs newly rendered text before it can fire.
                            queue.isEmpty() && hasBeenBusy && idleAction != null -> {
                                val a = idleAction
                                idleAction = null
                                hasBeenBusy = false
                                a
                            }

                            else -> null
                        }
                    }
                    // Invoked after the lock is released, the same as onChunk.
                    action?.invoke()
                    // 空闲等待一帧,避免空转烧 CPU
                    delay(FRAME_MS)
                } else {
                    onChunk(chunk)
                    // 节流间隔固定为帧周期;每 tick 多抽的字数体现在 chunk.length 而不是延时
                    delay(FRAME_MS)
                }
            }
        }
    }

    /**
     * 自适应节拍:队列越深、单帧消费越多。
     *
     * - 浅队列:每帧消费 [baseCharsPerTick] 个字(维持 `charPerSec` 视觉基线)
     * - 深队列:每帧消费 `(queue.size + 1) / 2` 个字,队列按指数衰减
     */
    private fun drainLocked(): String {
        // With the default 1200 chars/s, baseCharsPerTick is (19200+999)/1000 = 20. A queue of 10
        // gives max(20, 5) = 20, capped to 10. A queue of 100 gives 50, then 25, so a deep queue
        // halves each frame.
        val size = queue.size
        // 浅队列用基线速率(稳定视觉节奏);深队列用一半字符/帧逼近"立刻抽干"
        val perTickBudget = maxOf(baseCharsPerTick, (size + 1) / 2)
        // The cap keeps removeFirst from running on an empty deque.
        val take = perTickBudget.coerceAtMost(size)
        val sb = StringBuilder(take)
        repeat(take) { sb.append(queue.removeFirst()) }
        return sb.toString()
    }

    /**
     * 把 [text] 拆成独立字加入队列。空字串忽略。
     */
    fun enqueue(text: String) {
        if (text.isEmpty()) return
        synchronized(lock) { for (c in text) queue.addLast(c) }
    }

    /**
     * 队列当前**未渲染**部分快照,**不**发回调、**不**消费队列。想把队列冲掉用 [flushNow]。
     */
    fun pendingSnapshot(): String = synchronized(lock) {
        // Returns "" for an empty queue. The queue is left untouched.
        if (queue.isEmpty()) "" else queue.joinToString("")
    }

    /**
     * 设定队列下次被抽干时触发的一次性回调。
     */
    fun setOnIdleOnce(action: (() -> Unit)?) {
        synchronized(lock) { idleAction = action }
    }

    /**
     * 同步冲掉队列,把积压文本一次性回调给 UI,并清空队列(**不**等 tick)。
     */
    fun flushNow() {
        // The return inside synchronized leaves flushNow entirely, so an empty queue produces no
        // onChunk call.
        val text = synchronized(lock) {
            if (queue.isEmpty()) return
            val sb = StringBuilder(queue.size)
            while (queue.isNotEmpty()) sb.append(queue.removeFirst())
            sb.toString()
        }
        // Runs on the caller's thread, not the render loop. flushNow does not set hasBeenBusy, so
        // a flush alone cannot trigger the idle action.
        onChunk(text)
    }

    /**
     * 停止渲染循环并清空未渲染队列。
     */
    fun stop() {
        // Cancelling first stops the loop, then the locked block drops pending text and resets the
        // idle state, so a later start begins fresh.
        job?.cancel()
        job = null
        synchronized(lock) {
            queue.clear()
            idleAction = null
            hasBeenBusy = false
        }
    }

    companion object {
        /**
         * 默认稳态速度(字符/秒)。
         */
        const val DEFAULT_CHAR_PER_SEC = 1200

        /**
         * 帧周期,约 60Hz。
         */
        private const val FRAME_MS = 16L

        /**
         * 浅/深队列分界的乘数。
         */
        private const val CATCH_UP_TICKS = 2
    }
}
