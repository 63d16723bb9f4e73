/*
 * Pushes each OTA UI state into the home device status view as a percent. When the phase has just
 * finished, it asks the file sync coordinator to reconcile the import task. The shared phase
 * reference carries the previous phase from one emission to the next.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.filesync.ImportTaskReconciler
import com.bravavio.aiows.android.box.ota.OtaController
import com.bravavio.aiows.android.box.ota.OtaHomeProgress
import com.bravavio.aiows.android.box.ota.OtaStateMachine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * OTA 进度由状态机驱动，完成事件统一刷新导入任务状态。
 */
internal class OtaProgressCollector(
    private val fragment: HomeFragment,
    private val previousPhase: Ref.ObjectRef<OtaStateMachine.Phase>
) : FlowCollector<OtaController.UiState> {
    override suspend fun emit(value: OtaController.UiState) {
        if (!fragment.isAdded) {
            return
        }
        // deviceStatusView 尚未初始化时直接跳过
        val statusView = try {
            fragment.deviceStatusView
        } catch (e: UninitializedPropertyAccessException) {
            return
        }

        statusView.setOtaProgress(
            OtaHomeProgress.percentFor(
                value.phase,
                value.sentFrames,
                value.totalFrames
            )
        )
        // This compares against the phase stored by the prior emission, and the store happens only
        // after this check. Early returns skip the store, so the previous phase is left unchanged.
        if (OtaHomeProgress.justFinished(previousPhase.element, value.phase)) {
            fragment.recordingManager.fileSyncCoordinator
                .reconcileImportTask(ImportTaskReconciler.Trigger.OTA_FINISHED)
        }
        previousPhase.element = value.phase
    }
}
