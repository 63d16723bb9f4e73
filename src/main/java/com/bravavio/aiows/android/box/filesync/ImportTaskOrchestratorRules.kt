package com.bravavio.aiows.android.box.filesync

/**
 * 导入编排里的**纯决策**：启动决议 / 批次收尾落点 / 失败落点 / 停同步落点 / reconcile 结果映射。
 *
 * 每个入参都是已取好的数据 / [Outcome][ImportTaskReconciler.Outcome]，内部只做确定性映射——**不**碰 IO、**不**碰时钟。
 * 无状态单例。
 */
object ImportTaskOrchestratorRules {

  // ---------------------------------------------------------------------------
  // 启动决议
  // ---------------------------------------------------------------------------

  /**
   * claim 结果 → 控制流决议。**只映射不副作用**：
   *  - [ClaimResult.Granted] → [StartDecision.Proceed]（带身份与任务）
   *  - [ClaimResult.Rejected] → [StartDecision.Abort]，仅 epoch 冲突时 recoverable = true
   *  - [ClaimResult.PersistFailed] → [StartDecision.Abort]，recoverable = true
   */
  fun decideStart(claim: ClaimResult): StartDecision = when (claim) {
    is ClaimResult.Granted -> StartDecision.Proceed(claim.identity, claim.task)
    is ClaimResult.Rejected -> StartDecision.Abort(
      reason = "${claim.reason}: ${claim.detail}",
      // 「epoch 冲突」视为可恢复，其它拒绝原因不可恢复
      recoverable = claim.reason == ImportTaskRejectReason.EPOCH_MISMATCH,
    )
    is ClaimResult.PersistFailed -> StartDecision.Abort(
      reason = "claim 未落盘: ${claim.detail}",
      recoverable = true,
    )
  }

  /** claim 的决策：发车（带身份）/ 中止发车（带原因）。 */
  sealed interface StartDecision {
    /**
     * identity and task come straight from the Granted claim, so the caller proceeds with exactly
     * what the claim returned.
     */
    data class Proceed(val identity: ImportTaskIdentity, val task: ImportTask) : StartDecision

    /** [recoverable] 表示该中止是否可恢复。 */
    data class Abort(val reason: String, val recoverable: Boolean) : StartDecision
  }

  // ---------------------------------------------------------------------------
  // 批次 finish 后的任务收尾落点
  // ---------------------------------------------------------------------------

  /**
   * 批次 finish 后的任务收尾落点：
   * 每个 [ImportTaskFile.state] 都是 [ImportFileState.DONE]（含空文件列表）→ [ImportTaskPhase.COMPLETED]；
   * 否则 → [ImportTaskPhase.PARTIAL_DONE]。
   */
  fun landingAfterBatchFinish(task: ImportTask): ImportTaskPhase {
    // all() on an empty list is true, so a task with no files counts as COMPLETED. For files in
    // states [DONE, DONE, FAILED], the result is PARTIAL_DONE.
    val allDone = task.files.all { it.state == ImportFileState.DONE }
    return if (allDone) ImportTaskPhase.COMPLETED else ImportTaskPhase.PARTIAL_DONE
  }

  // ---------------------------------------------------------------------------
  // 失败落点
  // ---------------------------------------------------------------------------

  /**
   * 失败后的 [FailureLanding]：
   *
   *  - [FailureLanding.failFileKey]：第一个处于 [ImportFileState.IMPORTING] 的文件的 key（没有则 null）。
   *  - 任务主体落点：
   *      · [systemBlocked] → [ImportTaskPhase.SETTINGS_REQUIRED]
   *      · BLE 已断（[bleConnected] = false）→ [ImportTaskPhase.INTERRUPTED]
   *      · 失败文件之后仍有可续传文件 → [ImportTaskPhase.PARTIAL_DONE]
   *      · 其它（含没有 IMPORTING 文件）→ [ImportTaskPhase.PAUSED_EXHAUSTED]
   */
  fun landingAfterFailure(
    task: ImportTask,
    bleConnected: Boolean,
    systemBlocked: Boolean = false,
  ): FailureLanding {
    // 找刚失败的那个文件（失败时是 IMPORTING）
    val failingIndex = task.files.indexOfFirst { it.state == ImportFileState.IMPORTING }
    // getOrNull(-1) returns null, so a missing IMPORTING file gives a null key instead of an index
    // exception.
    val failFileKey = task.files.getOrNull(failingIndex)?.key(task.deviceMac)
    // The order of the branches is the priority. systemBlocked wins over a dropped BLE link, and
    // both win over the pending-file check, so a blocked system with BLE down lands in
    // SETTINGS_REQUIRED.
    return when {
      systemBlocked -> FailureLanding(failFileKey, ImportTaskPhase.SETTINGS_REQUIRED)
      !bleConnected -> FailureLanding(failFileKey, ImportTaskPhase.INTERRUPTED)
      else -> {
        // 失败文件之后还有可续传文件 → PARTIAL_DONE，否则 → PAUSED_EXHAUSTED
        val hasMorePending =
          failingIndex >= 0 && task.files.drop(failingIndex + 1).any { it.state.isResumable() }
        val phase = if (hasMorePending) ImportTaskPhase.PARTIAL_DONE else ImportTaskPhase.PAUSED_EXHAUSTED
        FailureLanding(failFileKey, phase)
      }
    }
  }

  /** [landingAfterFailure] 的落点：失败文件 key（无则 null）+ 任务主体落点。 */
  data class FailureLanding(val failFileKey: String?, val phase: ImportTaskPhase)

  // ---------------------------------------------------------------------------
  // 停同步的落点（按 SyncStopReason 映射）
  // ---------------------------------------------------------------------------

  /**
   * [SyncStopReason] → 该落的任务落点。**只映射、不直写**；目标不可达或已在目标态时为 [StopLanding.Ignore]。
   *
   *  - [SyncStopReason.RECORDING_PREEMPT] → [ImportTaskPhase.PAUSED_RECORDING]
   *  - [SyncStopReason.USER_PAUSE] → [ImportTaskPhase.PAUSED_USER]
   *  - [SyncStopReason.USER_CANCEL] → [ImportTaskPhase.STOP_RECONCILING]
   *  - [SyncStopReason.LINK_LOST] / [SyncStopReason.DEVICE_UNBIND] → [ImportTaskPhase.INTERRUPTED]
   */
  fun landingAfterStop(reason: SyncStopReason, currentPhase: ImportTaskPhase): StopLanding {
    /**
     * This when has no else branch, so adding a SyncStopReason value fails to compile until it is
     * mapped here. The Clear variant is never produced by this mapping.
     */
    return when (reason) {
      SyncStopReason.RECORDING_PREEMPT -> transitionOrIgnore(currentPhase, ImportTaskPhase.PAUSED_RECORDING)
      SyncStopReason.USER_PAUSE -> transitionOrIgnore(currentPhase, ImportTaskPhase.PAUSED_USER)
      // Cancel goes to STOP_RECONCILING rather than a terminal phase. If the graph forbids that
      // move from currentPhase, the cancel is reported as Ignore.
      SyncStopReason.USER_CANCEL -> transitionOrIgnore(currentPhase, ImportTaskPhase.STOP_RECONCILING)
      SyncStopReason.LINK_LOST -> transitionOrIgnore(currentPhase, ImportTaskPhase.INTERRUPTED)
      // DEVICE_UNBIND shares the INTERRUPTED target with LINK_LOST, so neither reason alone ends
      // the task here.
      SyncStopReason.DEVICE_UNBIND -> transitionOrIgnore(currentPhase, ImportTaskPhase.INTERRUPTED)
    }
  }

  /** 停同步落点：要么真转移（target），要么清除（reason），要么忽略。 */
  sealed interface StopLanding {
    /** 真转移到目标落点。 */
    data class Transition(val target: ImportTaskPhase) : StopLanding

    /** 清除，带清除原因。 */
    data class Clear(val reason: ImportTaskClearReason) : StopLanding

    /** 已在目标态 / 图不允许 → 忽略。 */
    data object Ignore : StopLanding
  }

  /** 仅当 current → target 在图内才转，否则 [StopLanding.Ignore]（如已经 INTERRUPTED 再 link-lost 退化 ignore）。 */
  private fun transitionOrIgnore(current: ImportTaskPhase, target: ImportTaskPhase): StopLanding {
    // Equality is checked before the graph lookup, so a repeated stop reason (for example a second
    // LINK_LOST while already INTERRUPTED) always yields Ignore, even if the graph happens to
    // allow a self-loop.
    if (current == target) return StopLanding.Ignore
    return if (ImportTaskPhaseGraph.allows(current, target)) {
      StopLanding.Transition(target)
    } else {
      StopLanding.Ignore
    }
  }

  // ---------------------------------------------------------------------------
  // reconcile outcome → 控制流动作
  // ---------------------------------------------------------------------------

  /** reconcile 的 [Outcome][ImportTaskReconciler.Outcome] → 调用方该走的控制流动作（本类只做映射，副作用由调用方按动作执行）。 */
  sealed interface ReconcileAction {
    /** 开始一次导入尝试。 */
    data object BeginAttempt : ReconcileAction

    /** 转到 outcome 对应的落点（AwaitUserAck / NeedsReview / AllDone / KeepInterrupted）。 */
    data class Transition(val target: ImportTaskPhase) : ReconcileAction

    /** Blocked：保持当前落点，不转移，带阻塞原因。 */
    data class Stay(val reason: String) : ReconcileAction
  }

  /**
   * [Outcome][ImportTaskReconciler.Outcome] → [ReconcileAction]。**只映射不副作用**。
   *
   *  - ResumeNow → [ReconcileAction.BeginAttempt]
   *  - AwaitUserAck → [ReconcileAction.Transition] PAUSED_AWAITING_USER
   *  - NeedsReview → [ReconcileAction.Transition] NEEDS_REVIEW
   *  - AllDone → [ReconcileAction.Transition] COMPLETED
   *  - KeepInterrupted → [ReconcileAction.Transition] INTERRUPTED
   *  - Blocked → [ReconcileAction.Stay]
   */
  fun actionFor(outcome: ImportTaskReconciler.Outcome): ReconcileAction = when (outcome) {
    // This when is exhaustive over Outcome. Only Blocked carries data, so it alone is matched with
    // is and passes its reason through to Stay.
    ImportTaskReconciler.Outcome.ResumeNow -> ReconcileAction.BeginAttempt
    ImportTaskReconciler.Outcome.AwaitUserAck -> ReconcileAction.Transition(ImportTaskPhase.PAUSED_AWAITING_USER)
    ImportTaskReconciler.Outcome.NeedsReview -> ReconcileAction.Transition(ImportTaskPhase.NEEDS_REVIEW)
    ImportTaskReconciler.Outcome.AllDone -> ReconcileAction.Transition(ImportTaskPhase.COMPLETED)
    ImportTaskReconciler.Outcome.KeepInterrupted -> ReconcileAction.Transition(ImportTaskPhase.INTERRUPTED)
    is ImportTaskReconciler.Outcome.Blocked -> ReconcileAction.Stay(outcome.reason)
  }
}
