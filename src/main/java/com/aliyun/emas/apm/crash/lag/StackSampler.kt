/*
 * While running, snapshots the main thread's stack on the shared monitor thread every
 * SAMPLE_INTERVAL ms. start clears the buffer and schedules the first capture. Each capture
 * reschedules itself until stop removes it. Consecutive identical snapshots collapse into one
 * entry whose count grows. The buffer holds at most MAX_STACK_COUNT entries, and getStacks returns
 * a copy taken under the same lock.
 */
package com.aliyun.emas.apm.crash.lag

import android.os.Looper
import com.aliyun.emas.apm.crash.internal.lag.LagStackInfo
import java.util.concurrent.atomic.AtomicBoolean

internal class StackSampler {
    private val running = AtomicBoolean(false)
    private val stacks = ArrayList<LagStackInfo>()
    private val maxStacks = MAX_STACK_COUNT
    private val samplerTask: Runnable = object : Runnable {
        override fun run() {
            captureStack()
            // Checked after capturing, so a run already in progress when stop is called still
            // captures once but does not reschedule.
            if (running.get()) {
                LagHandlerThreads.getHandler().postDelayed(this, SAMPLE_INTERVAL)
            }
        }
    }

    companion object StackSamplerCompanion{
        private const val MAX_STACK_COUNT = 100

        const val SAMPLE_INTERVAL = 300L
    }

    fun start() {
        if (running.get()) {
            return
        }
        running.set(true)
        val handler = LagHandlerThreads.getHandler()
        // Removing any pending task first keeps only one sampling loop scheduled.
        handler.removeCallbacks(samplerTask)
        // The clear is queued on the same thread ahead of the delayed first capture, so it runs
        // before that capture.
        handler.post {
            synchronized(stacks) {
                stacks.clear()
            }
        }
        handler.postDelayed(samplerTask, SAMPLE_INTERVAL)
    }

    fun stop() {
        if (!running.get()) {
            return
        }
        running.set(false)
        LagHandlerThreads.getHandler().removeCallbacks(samplerTask)
    }

    fun captureStack() {
        val stackInfo =
            LagStackInfo(Looper.getMainLooper().thread.stackTrace)

        synchronized(stacks) {
            // When the buffer is full and a new entry is needed, the oldest entry is dropped first.
            if (stacks.size == maxStacks && !isSameStack(stackInfo, stacks[stacks.size - 1])) {
                stacks.removeAt(0)
            }
            // compare with last stack
            if (stacks.isNotEmpty()) {
                val lastStackInfo = stacks[stacks.size - 1]
                if (isSameStack(stackInfo, lastStackInfo)) {
                    lastStackInfo.incrementCount()
                } else {
                    stacks.add(stackInfo)
                }
            } else {
                stacks.add(stackInfo)
            }
        }
    }

    fun getStacks():List<LagStackInfo> {
        val dumps: List<LagStackInfo>
        synchronized(stacks) { dumps = ArrayList(stacks) }
        return dumps
    }

    /**
     * Stacks match only when they have the same length and every frame is equal at the same index.
     */
    fun isSameStack(newStackInfo:LagStackInfo,lastStackInfo:LagStackInfo):Boolean{
        val newStack = newStackInfo.getStack()

        val lastStack = lastStackInfo.getStack()

        if (newStack.size != lastStack.size) {
            return false
        }

        for (i in newStack.indices) {
            if (newStack[i] != lastStack[i]) {
                return false
            }
        }
        return true
    }
}
