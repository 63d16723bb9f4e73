/*
 * Detects main-thread stalls by serving as the main Looper's message Printer. The looper prints
 * once before and once after dispatching each message, so println alternates between starting and
 * ending a measurement. At the start, it records three clocks and starts the StackSampler. At the
 * end, it stops sampling and reports if elapsed time reached the threshold, no debugger is
 * attached, and the stall did not begin after the app went to background. Reporting copies the
 * sampled stacks, then on the monitor thread applies sampling and merges them into trees of shared
 * call prefixes that are delivered to the handler as LagInfo.
 */
package com.aliyun.emas.apm.crash.lag

import android.app.Activity
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Printer
import com.aliyun.emas.apm.crash.internal.Logger
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler
import com.aliyun.emas.apm.crash.internal.lag.GroupLagStackInfo
import com.aliyun.emas.apm.crash.internal.lag.LagInfo
import com.aliyun.emas.apm.crash.internal.lag.LagStackInfo
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject
import com.aliyun.emas.apm.lifecycle.LifecycleObserver
import com.aliyun.emas.apm.util.SampleUtils

internal class LagMonitor : Printer {
    private var startTimeMillis: Long = 0
    private var startThreadTimeMillis: Long = 0
    private var startElapsedRealtime: Long = 0
    /**
     * Only the call parity matters; the printed text x is never inspected.
     */
    private var measuring = false
    private val stackDumper: StackSampler
    private var lagRule: LagRule? = null
    private var handler: CrashAnalysisLagHandler? = null
    /**
     * Written by lifecycle callbacks and read in println. Zero means the app is in the foreground.
     */
    @Volatile
    private var backgroundTimeMillis: Long = 0

    private val lifecycleObserver = object : LifecycleObserver {
        override fun onForeground(activity: Activity) {
            backgroundTimeMillis = 0
        }

        override fun onBackground(activity: Activity) {
            backgroundTimeMillis = System.currentTimeMillis()
        }
    }

    constructor(stackDumper: StackSampler) {
        this.stackDumper = stackDumper

        AppLifecycleSubject.getInstance().addObserver(lifecycleObserver)
    }


    override fun println(x: String?) {
        if (!measuring) {
            startTimeMillis = System.currentTimeMillis()
            startThreadTimeMillis = SystemClock.currentThreadTimeMillis()
            startElapsedRealtime = SystemClock.elapsedRealtime()
            measuring = true
            startSampler()
        } else {
            val endTimeMillis = System.currentTimeMillis()
            val endElapsedRealtime = SystemClock.elapsedRealtime()
            val endRealTimeTimeMillis = SystemClock.currentThreadTimeMillis()
            stopSampler()
            // Cost uses elapsedRealtime, so wall-clock changes do not affect the threshold check.
            if (exceedsThreshold(endElapsedRealtime)) {
                if (Debug.isDebuggerConnected()) {
                    //如果处于调试模式则不处理
                    Logger.getLogger().d("debugger connected, give up handle lag")
                } else {
                    // With background entered at 10000, a stall starting at 12000 is skipped,
                    // while one starting at 9000 is still reported.
                    if (backgroundTimeMillis > 0 && startTimeMillis > backgroundTimeMillis) {
                        //突发卡顿发生在进入后台之后，不处理
                    } else {
                        reportLag(
                            startTimeMillis, endTimeMillis, startThreadTimeMillis,
                            endRealTimeTimeMillis, startElapsedRealtime, endElapsedRealtime
                        )
                    }
                }
            }

            // Reset after every end call, reported or not, so the next println starts a fresh
            // measurement.
            measuring = false
        }
    }


    fun stopSampler(){
        stackDumper.stop()
    }

    fun setLagRule(lagRule: LagRule) {
        // Posting to the main looper makes the write happen on the thread that reads lagRule in
        // println. Until it runs, the 2000 ms default applies.
        Handler(Looper.getMainLooper()).post { this.lagRule = lagRule }
    }

    fun setHandler(handler: CrashAnalysisLagHandler?) {
        Handler(Looper.getMainLooper()).post { this.handler = handler }
    }

    fun exceedsThreshold(currentElapsedRealtime: Long): Boolean {
        val cost = currentElapsedRealtime - startElapsedRealtime
        // Example: start 1000, now 3500 gives a cost of 2500, which is at least 2000, so the
        // result is true.
        return cost >= (this.lagRule?.thresholdMillis?:2000)
    }

    private fun startSampler() {
        stackDumper.start()
    }

    private fun reportLag(
        startTimeMillis: Long,
        endTimeMillis: Long,
        startThreadTimeMillis: Long,
        endThreadTimeMillis: Long,
        startElapsedRealtime:Long,
        endElapsedRealtime: Long
    ) {
        // The rule values and handler are read now, on the main thread, and captured for the
        // background task.
        val sampleRate : Double = this.lagRule?.sampleRate?.toDouble() ?:0.0
        val threshold = this.lagRule?.thresholdMillis?:2000
        val lagHandler = this.handler

        // Get stacks
        val stacks = this.stackDumper.getStacks()
        // The first capture happens only SAMPLE_INTERVAL after the start, so a short measurement
        // can have no stacks. In that case nothing is reported.
        if(stacks.isEmpty()){
            Logger.getLogger().d("empty stack, give up handle lag")
            return
        }

        // Sampling and tree building run on the monitor thread, keeping that work off the main
        // thread.
        LagHandlerThreads.getHandler().post {
            if(SampleUtils.hitSample(sampleRate)){
                val lagInfo = LagInfo.Builder()
                    .setStartTime(startTimeMillis)
                    .setEndTime(endTimeMillis)
                    .setStartElapsedRealtime(startElapsedRealtime)
                    .setEndElapsedRealtime(endElapsedRealtime)
                    .setCost(endElapsedRealtime-startElapsedRealtime)
                    .setThreadCost(endThreadTimeMillis-startThreadTimeMillis)
                    .setSampleRate(sampleRate.toFloat())
                    .setThreshold(threshold)
                    .setInterval(StackSampler.SAMPLE_INTERVAL.toLong())
                    .setStacks(buildStackGroups(stacks))
                    .build()
                // With no handler set, the built LagInfo is dropped.
                lagHandler?.onLagCaught(lagInfo)
            }else{
                Logger.getLogger().d("not hit sample, give up handle lag")
            }
        }
    }

    /**
     * Stack arrays list the innermost frame first, so each tree root is the outermost frame. A
     * sample whose outermost frame matches the latest root is merged into it; otherwise it starts
     * a new root. Example: main>loop>x (count 2) then main>loop>y (count 1) give one root
     * main(3)>loop(3) with children x(2) and y(1).
     */
    private fun buildStackGroups(stacks:List<LagStackInfo>): ArrayList<GroupLagStackInfo>? {
        if(stacks.isEmpty()){
            return null
        }

        val rootNodes = ArrayList<StackTreeNode>()

        // Start merge stacks
        for (stackInfo in stacks) {
            val stackTraceElements: Array<StackTraceElement> = stackInfo.stack
            val count = stackInfo.count

            // Matched root node
            val matchedRootNode = findMatchingRoot(rootNodes, stackTraceElements)
            if (matchedRootNode == null) {
                // Create and add new root node
                val newRootNode = buildStackChain(count, stackTraceElements)
                if (newRootNode != null) {
                    rootNodes.add(newRootNode)
                }
            } else {
                // Merge the element nodes by order
                mergeStack(matchedRootNode, count, stackTraceElements)
            }
        }

        // Trans to groups
        val groups = ArrayList<GroupLagStackInfo>()
        for (rootNode in rootNodes) {
            groups.add(toGroupInfo(rootNode))
        }
        return groups
    }


    private fun findMatchingRoot(
        rootNodes: ArrayList<StackTreeNode>,
        stackTraceElements: Array<StackTraceElement>
    ): StackTreeNode? {
        if (rootNodes.isEmpty()) {
            return null
        }
        // Only the most recently added root is compared, so identical roots separated by a
        // different one stay in separate groups.
        val rootElement = stackTraceElements[stackTraceElements.size - 1]
        val rootNode = rootNodes[rootNodes.size - 1]
        return if (rootNode.getElement() == rootElement) {
            rootNode
        } else {
            null
        }
    }

    /**
     * Walks innermost to outermost, and each new node takes the previous one as its only child.
     * The returned node is the outermost frame, and every node carries the same count. An empty
     * array returns null.
     */
    private fun buildStackChain(
        count: Int,
        stackTraceElements: Array<StackTraceElement>
    ): StackTreeNode? {
        var lastStack: StackTreeNode? = null
        for (stackTraceElement in stackTraceElements) {
            val stack = StackTreeNode(count, stackTraceElement)
            if (lastStack != null) {
                stack.addChild(lastStack)
            }
            lastStack = stack
        }
        return lastStack
    }

    /**
     * Walks the frames from outermost inward, following only the last child at each level. Each
     * matching node gets count added. At the first mismatch, the remaining frames are appended as
     * a new chain under the last matched node. Example: existing main>loop>x plus main>loop>y adds
     * to main and loop, then hangs y beside x.
     */
    private fun mergeStack(
        lastStack: StackTreeNode?,
        count: Int,
        stackTraceElements: Array<StackTraceElement>
    ) {
        var lastStack = lastStack
        var i = stackTraceElements.size - 1
        var parentStack: StackTreeNode? = null
        while (i >= 0) {
            if (lastStack != null && lastStack.getElement() == stackTraceElements[i]) {
                lastStack.addCount(count)
                val numOfChild =
                    lastStack.getChildren()?.size ?: 0
                parentStack = lastStack
                // Only the last child is followed, because samples arrive in order and a new
                // branch always goes after the earlier ones.
                lastStack = if (numOfChild > 0) {
                    lastStack.getChildren()?.get(numOfChild - 1)
                } else {
                    null
                }
                --i
            } else {
                // Create new node
                while (i >= 0) {
                    val newChildStack =
                        StackTreeNode(count, stackTraceElements[i])
                    // parentStack is set by this point because the root frame matched on the first
                    // pass.
                    parentStack?.addChild(newChildStack)
                    parentStack = newChildStack
                    --i
                }
            }
        }
    }

    /**
     * Descends through single-child chains, prepending each frame so the collected array is
     * innermost-first like a stack trace. At a leaf or a branch, it stores those frames and
     * recurses once per child into differentStacks. The group count is its top node's count.
     * Example: main(3)>loop(3)>{x(2), y(1)} gives count 3, same [loop, main], and different groups
     * x(2) and y(1).
     */
    private fun toGroupInfo(rootNode: StackTreeNode): GroupLagStackInfo {
        var node: StackTreeNode? = rootNode
        val sameStacks = ArrayList<StackTraceElement>()
        val groupLagStackInfo = GroupLagStackInfo()
        groupLagStackInfo.setCount(node?.getCount() ?: 0)
        while (node != null) {
            sameStacks.add(0, node.getElement())
            val numOfChild =
                if (node.getChildren() == null || node.getChildren()!!.isEmpty()) 0 else node.getChildren()!!.size
            if (numOfChild == 1) {
                node = node.getChildren()!![0]
                continue
            }

            // No child, or children more then 1
            groupLagStackInfo.setSameStackTraceElements(
                sameStacks.toTypedArray()
            )
            if (numOfChild > 1) {
                val differentStacks = ArrayList<GroupLagStackInfo>()
                for (i in 0 until numOfChild) {
                    val childRootNode =
                        node.getChildren()!![i]
                    val childGroupStackInfo = toGroupInfo(childRootNode)
                    differentStacks.add(childGroupStackInfo)
                }
                groupLagStackInfo.setDifferentStacks(differentStacks)
            }
            break
        }
        return groupLagStackInfo
    }

}
