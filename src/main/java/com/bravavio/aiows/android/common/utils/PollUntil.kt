package com.bravavio.aiows.android.common.utils

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * 主线程轮询工具: 每 intervalMs 跑一次 predicate, 命中即停 + 调 onDone; 超过 timeoutMs 也强行调
 * onDone 让调用方继续主路径 (避免一直卡在等待).
 *
 * <p>predicate 与 onDone 都在主线程执行, 不需要跨线程同步原语.
 */
fun pollUntil(
    tag: String,
    timeoutMs: Long,
    intervalMs: Long = 100L,
    predicate: () -> Boolean,
    onDone: () -> Unit,
) {
    // The main looper makes predicate and onDone run on the UI thread, whatever thread called
    // this.
    val handler = Handler(Looper.getMainLooper())
    val startMs = SystemClock.elapsedRealtime()
    val tick = object : Runnable {
        override fun run() {
            val ok = predicate()
            val elapsed = SystemClock.elapsedRealtime() - startMs
            // The predicate is evaluated once more even after the timeout, so hit reports the
            // final state. onDone runs exactly once.
            if (ok || elapsed >= timeoutMs) {
                Log.i(tag, "pollUntil done: hit=$ok elapsed=${elapsed}ms")
                onDone()
                return
            }
            handler.postDelayed(this, intervalMs)
        }
    }
    // The first check is posted rather than run inline, so the caller's current frame finishes
    // first.
    handler.post(tick)
}
