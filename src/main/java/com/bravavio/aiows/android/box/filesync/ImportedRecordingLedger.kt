/*
 * Records imported recordings. By default an event is recorded as its recording alone, and its
 * identity is dropped.
 */
package com.bravavio.aiows.android.box.filesync

interface ImportedRecordingLedger {
    suspend fun record(recording: ImportedRecording)

    suspend fun record(event: ImportedRecordingEvent) {
        record(event.recording)
    }
}
