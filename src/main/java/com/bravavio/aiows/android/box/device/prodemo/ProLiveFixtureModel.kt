/*
 * Holds one ProLiveController for the local live diagnostic page, built from the fixture's device
 * id and wire id. The model owns the controller's transcript and PCM buffers and closes them after
 * the controller when it is cleared.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.app.Application
import androidx.lifecycle.ViewModel
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget

/** Model of the local live diagnostic page: one live controller bound to the fixture's device and wire. */
internal class ProLiveFixtureModel(app: Application, config: ProLiveFixtureConfig) : ViewModel() {
    private val transcriptBuffer = ProTranscriptBuffer()
    private val pcmBuffer = ProPcmBuffer(96_000)

    /**
     * intendedWire always returns the fixture wire and deviceObservationQuiet is always false; the
     * target has no device MAC.
     */
    val cloud = ProLiveController(
        app,
        CellularUploadTarget(config.deviceId, null),
        intendedWire = { config.wireId },
        deviceObservationQuiet = { false },
        transcriptBuffer = transcriptBuffer,
        pcmBuffer = pcmBuffer,
        fixture = config,
    )

    override fun onCleared() {
        // The controller is closed before the buffers it was given.
        cloud.close()
        transcriptBuffer.close()
        pcmBuffer.close()
        super.onCleared()
    }
}
