/*
 * Isolates the intended leases through local-only routing, or in inspection mode only requires
 * that they are already isolated.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal suspend fun ProDemoPort.reconcileLocalOnlyStep(
    inspectionOnly: Boolean,
    intendedLeases: Set<String>
) {
    val owner = ProLocalOnlyRouting(this)
    if (inspectionOnly) owner.requireIsolated(intendedLeases) else owner.isolate(intendedLeases)
}
