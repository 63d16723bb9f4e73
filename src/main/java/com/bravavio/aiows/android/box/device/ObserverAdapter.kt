/*
 * Wraps a plain Kotlin function as an androidx lifecycle Observer.
 */
package com.bravavio.aiows.android.box.device

import androidx.lifecycle.Observer

internal class ObserverAdapter<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }

    // Adapters wrapping the same function are equal.
    override fun equals(other: Any?): Boolean =
        other is ObserverAdapter<*> && function == other.function

    /**
     * The hash is taken from the function, so it agrees with equals.
     */
    override fun hashCode(): Int = function.hashCode()
}
