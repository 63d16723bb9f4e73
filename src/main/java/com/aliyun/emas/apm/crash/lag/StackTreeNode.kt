/*
 * Tree node used to merge sampled stacks. It holds one frame, the number of samples that passed
 * through it, and ordered children. The children list stays null until the first addChild.
 */
package com.aliyun.emas.apm.crash.lag

internal class StackTreeNode(
    count: Int,
    private val element: StackTraceElement
) {
    private var count: Int = count
    private var children: ArrayList<StackTreeNode>? = null

    fun getCount(): Int{
        return count
    }

    fun getElement() : StackTraceElement{
        return element
    }

    fun getChildren(): ArrayList<StackTreeNode>?{
        return children;
    }

    fun addChild(child: StackTreeNode) {
        if (children == null) {
            children = ArrayList<StackTreeNode>()
        }
        children?.add(child)
    }

    fun addCount(count: Int) {
        this.count += count
    }
}
