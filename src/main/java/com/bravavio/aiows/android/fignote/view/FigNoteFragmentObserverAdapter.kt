/*
 * Adapts a one-argument function into a lifecycle Observer that hands each changed value straight
 * to it.
 */
package com.bravavio.aiows.android.fignote.view

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class FigNoteFragmentObserverAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: Any?) = function(value)

    /**
     * Equality and hashCode both rest on the wrapped function, so adapters around one function
     * match.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
