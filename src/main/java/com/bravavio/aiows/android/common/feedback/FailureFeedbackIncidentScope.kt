package com.bravavio.aiows.android.common.feedback

import com.bravavio.aiows.android.auth.AccountEpochToken

/**
 * Entity-keyed failure state that is valid only for the account epoch that created it.
 *
 * Any owner change retires the whole scope and hands each retained value to [onRetire].
 */
internal class FailureFeedbackIncidentScope<T : Any>(
    val owner: AccountEpochToken,
    private val onRetire: (T) -> Unit = {}
) {
    private data class Slot<T>(val failureKey: String, val value: T)

    // Insertion-ordered, so values reach onRetire in the order their entities first failed.
    private val incidents = linkedMapOf<String, Slot<T>>()
    private var retired = false

    // A mismatch retires the scope permanently; it never becomes usable again even if the original
    // owner returns.
    fun permits(currentOwner: AccountEpochToken?): Boolean =
        if (!retired && owner == currentOwner) {
            true
        } else {
            retire()
            false
        }

    fun observe(
        currentOwner: AccountEpochToken?,
        entity: String,
        failureKey: String?,
        create: () -> T?
    ): T? {
        if (!permits(currentOwner)) {
            return null
        }
        // A null failure key means the entity recovered, so its retained value is dropped without
        // being passed to onRetire.
        if (failureKey == null) {
            incidents.remove(entity)
            return null
        }
        // The same failure key returns the retained value without calling create, so one failure
        // yields one value until its key changes.
        incidents[entity]?.takeIf { it.failureKey == failureKey }?.let { return it.value }
        // A null from create leaves any older slot for this entity in place.
        val value = create() ?: return null
        incidents[entity] = Slot(failureKey, value)
        return value
    }

    fun retire() {
        if (retired) {
            return
        }
        retired = true
        // Values are copied and the map cleared before callbacks, so an onRetire that re-enters
        // this scope sees it empty and already retired.
        val values = incidents.values.map(Slot<T>::value)
        incidents.clear()
        values.forEach(onRetire)
    }
}
