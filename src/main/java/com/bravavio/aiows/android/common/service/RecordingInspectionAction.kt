/*
 * Runs the recording content inspector on a file path with the service's application context,
 * returning a voice inspection or null.
 */
package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.common.audio.RecordingContentInspector
import com.bravavio.aiows.android.common.audio.RecordingVoiceInspection

internal class RecordingInspectionAction(
    private val service: PhoneRecordingService,
    private val path: String
) {
    suspend operator fun invoke(): RecordingVoiceInspection? {
        return RecordingContentInspector.inspect(service.applicationContext, path)
    }
}
