/*
 * Takes an outcome code, passes it to the onCloudEnabled callback first, then saves it as pending.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class EnableOrSyncOutcomeStep(private val onCloudEnabled: (Int) -> Unit, private val setup: ProOnboardingSetup,) : suspend (Int) -> Unit {
    override suspend fun invoke(outcome: Int) {
        onCloudEnabled(outcome)
        setup.savePending(outcome)
    }
}
