package com.bravavio.aiows.android.subscription.view

import androidx.lifecycle.Observer

/**
 * A [Observer] adapter that delegates [onChanged] to a function. Two adapters
 * are equal when they wrap the same function.
 */
internal class LifecycleObserverAdapter<T>(
    private val onValueChanged: (T) -> Unit
) : Observer<T> {
    override fun onChanged(value: T) {
        onValueChanged(value)
    }

    /**
     * Equality by wrapped function lets removeObserver match a fresh adapter built around the same
     * function reference.
     */
    override fun equals(other: Any?): Boolean =
        other is LifecycleObserverAdapter<*> && onValueChanged == other.onValueChanged

    /**
     * Kept consistent with equals so adapters behave the same when stored in hash-based
     * collections.
     */
    override fun hashCode(): Int = onValueChanged.hashCode()
}
