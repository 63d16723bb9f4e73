/*
 * Remembers the order in which keys were first seen, across calls until reset, so the list keeps
 * its order.
 */
package com.bravavio.aiows.android.box.device

internal class StableDeviceScanOrder<K> {
    private val orderedKeys = mutableListOf<K>()

    fun <T> arrange(
        items: List<T>,
        keyOf: (T) -> K,
        rssiOf: (T) -> Int,
    ): List<T> {
        val byKey = items.associateBy(keyOf)
        val seen = orderedKeys.toHashSet()
        // Keys already placed keep their position; new ones are appended strongest first.
        byKey.filterKeys { it !in seen }
            .entries
            .sortedByDescending { rssiOf(it.value) }
            .forEach { orderedKeys.add(it.key) }
        // Keys not present now are skipped but kept: with order A,B and items C(-40), B(-70),
        // D(-60), the result is B,C,D.
        return orderedKeys.mapNotNull(byKey::get)
    }

    fun reset() {
        orderedKeys.clear()
    }
}
