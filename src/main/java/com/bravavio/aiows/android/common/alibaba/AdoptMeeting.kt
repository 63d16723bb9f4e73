package com.bravavio.aiows.android.common.alibaba

// Switches the running task over to the new meeting; returns false if the engine is no longer needed.
internal fun AlibabaNui.adoptMeeting(
        meeting: RealtimeMeeting,
        language: String?,
        engineStillNeeded: () -> Boolean,
        continueTranscriptOnNewMeeting: () -> Unit
    ): Boolean {
        // Checked first so nothing is switched when the engine is no longer needed.
        if (!engineStillNeeded()) {
            return false
        }
        currentTaskMeetingUrl = meeting.joinUrl
        activeTaskId = meeting.taskId
        meetingLanguage = language
        // Counts each adoption as a restart before the transcript continues on the new meeting.
        restartDialogTotalCount.incrementAndGet()
        continueTranscriptOnNewMeeting()
        return true
    }
