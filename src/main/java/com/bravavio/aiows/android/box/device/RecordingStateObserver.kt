package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.recording.RecordingManager
import kotlinx.coroutines.flow.combine

/**
 * Reflects local recording state in the page projection.
 *
 * When the page device stops recording while connected and no import is active, the file list and
 * the device space are refreshed once; the previous recording state makes this edge-triggered.
 */
internal class RecordingStateObserver(
  private val activity: DeviceFileManagerActivity
) {
  suspend fun observe() {
    val recordingManager = RecordingManager.getInstance(activity)
    // Starts false, so a stop is only detected after a recording was seen in this collection.
    var wasSelfRecording = false
    combine(
      recordingManager.isRecording,
      recordingManager.isPaused
    ) { recording, paused ->
      recording || paused
    }.collect {
      // The combined value is ignored; the page device state is re-read on each emission.
      val selfRecording = activity.viewModel.pageDeviceIsRecording()
      activity.renderDeviceCard()
      if (selfRecording && activity.viewModel.currentPayload() == null) {
        // A recording page device with no payload yet shows loading instead of the action bar.
        activity.renderLoading()
      } else {
        activity.refreshBottomActionProjection()
      }
      // Refreshes once on the recording-to-stopped edge, only while connected and with no active
      // import.
      if (
        wasSelfRecording &&
        !selfRecording &&
        activity.viewModel.isPageConnected() &&
        activity.activeImportTask == null
      ) {
        activity.viewModel.loadFiles(canQuery = true)
        // Storage is queried after the file-list request.
        activity.queryDeviceSpaceWithFallback()
      }
      wasSelfRecording = selfRecording
    }
  }
}
