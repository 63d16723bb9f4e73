/*
 * Redelivers, configures and checks the onboarding setup, then clears the trial. On failure it
 * writes an error code into the view state and rethrows.
 */
package com.bravavio.aiows.android.box.device.prodemo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.update

internal suspend fun ProDemoViewModel.syncTrialSetup(setup: ProOnboardingSetup) {
        try {
            // If redelivery is refused, this throws ProCellularFailure with DISABLED, and the last
            // catch reports it as DISABLED.
            if (!setup.redeliverIfEnabled()) throw ProCellularFailure(ProCellularIssue.DISABLED)
            setup.configure()
            check(setup.cloudIsReady()) { "蜂窝配置尚未同步" }
            clearTrial()
        } catch (error: TimeoutCancellationException) {
            mutableState.update {
                it.copy(
                    operationError = "SYNC_FAILED",
                    operationDiagnostic = "OPERATION_TIMEOUT"
                )
            }
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableState.update {
                it.copy(
                    operationError = (error as? ProCellularFailure)?.issue?.name ?: "SYNC_FAILED"
                )
            }
            throw error
        }
    }
