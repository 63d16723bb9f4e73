/*
 * Maps capture modes to button labels and actions, and decides from ProDemoUiState whether start,
 * select, stop and cancel are allowed. Capture counts as possible when mayBeCapturing is set or
 * the snapshot shows recording or armed or busy live. observedCapture sets that flag and drops the
 * snapshot, and only a confirmedSnapshot readback with no capture clears it.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal object ProExperiencePresentation {
  fun startLabel(mode: ProExperienceMode): String = when (mode) {
    ProExperienceMode.ARCHIVE -> "开始录音"
    ProExperienceMode.TRANSCRIPT -> "开始转写"
    ProExperienceMode.LISTEN -> "开始监听"
  }

  fun stopLabel(mode: ProExperienceMode): String = when (mode) {
    ProExperienceMode.ARCHIVE -> "结束录音"
    ProExperienceMode.TRANSCRIPT -> "结束转写并保存"
    ProExperienceMode.LISTEN -> "结束监听"
  }

  /**
   * Start needs a snapshot, and busy is tolerated only while refreshing.
   */
  fun canStart(state: ProDemoUiState): Boolean {
    val current = state.snapshot ?: return false
    return (!state.busy || state.refreshing) && !state.mayBeCapturing && !capturing(current) && !current.live.ending &&
      !current.upload.pending && !current.upload.maintenance && !current.upload.active
  }

  /**
   * Unlike canStart, a missing snapshot does not block selection.
   */
  fun canSelect(state: ProDemoUiState, @Suppress("UNUSED_PARAMETER") mode: ProExperienceMode): Boolean {
    if (state.busy && !state.refreshing) return false
    return !state.mayBeCapturing && state.snapshot?.let(::capturing) != true
  }

  fun startAction(mode: ProExperienceMode): ProDemoAction = when (mode) {
    ProExperienceMode.ARCHIVE -> ProDemoAction.START_CELLULAR
    ProExperienceMode.TRANSCRIPT, ProExperienceMode.LISTEN -> ProDemoAction.START_LIVE
  }

  /**
   * With no snapshot and a last start that was not live, this falls back to STOP_RECORD.
   */
  fun stopAction(state: ProDemoUiState): ProDemoAction = when {
    state.snapshot?.upload?.mode == ProDemoProtocol.Mode.LIVE || state.snapshot?.live?.armed == true ||
      state.snapshot?.live?.busy == true || (state.snapshot == null && state.lastStartWasLive) ->
      ProDemoAction.END_LIVE
    else -> ProDemoAction.STOP_RECORD
  }

  /**
   * Any nonzero recording value counts as capturing.
   */
  fun capturing(snapshot: ProDemoSnapshot): Boolean =
    snapshot.recording != 0 || snapshot.live.armed || snapshot.live.busy

  /** Marks capture as possible and drops the snapshot and any stop confirmation. */
  fun observedCapture(state: ProDemoUiState): ProDemoUiState =
    state.copy(snapshot = null, stopConfirmed = false, mayBeCapturing = true)

  /** A readback clears mayBeCapturing only when it shows no active capture. */
  fun confirmedSnapshot(state: ProDemoUiState, current: ProDemoSnapshot, refreshing: Boolean): ProDemoUiState {
    val active = capturing(current)
    return state.copy(
      snapshot = current,
      busy = false,
      stopConfirmed = state.stopConfirmed && !active,
      mayBeCapturing = active,
      message = if (refreshing) "设备状态已更新" else "操作回执已核对；上传结果以最终保存结果为准",
    )
  }

  /**
   * A missing snapshot yields false.
   */
  fun canCancelPrepared(state: ProDemoUiState): Boolean =
    !state.busy && !state.mayBeCapturing && state.snapshot?.let { !capturing(it) } == true

  fun showStop(state: ProDemoUiState): Boolean = state.mayBeCapturing || state.snapshot?.let(::capturing) == true

  /**
   * Example: incomplete file, no active, pending or maintenance upload, paused with queue 2 gives
   * true, while queue 0 and both errors 0 give false.
   */
  fun archiveNeedsRecovery(snapshot: ProDemoSnapshot): Boolean =
    !snapshot.file.complete && !snapshot.upload.active && !snapshot.upload.pending &&
      !snapshot.upload.maintenance && (snapshot.file.error != 0 ||
      (snapshot.upload.paused && (snapshot.upload.queue > 0 || snapshot.upload.error != 0)))
}
