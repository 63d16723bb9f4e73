/*
 * Starts a phone-recording realtime meeting for this session and language, and returns the
 * response's join data, which may be null.
 */
package com.bravavio.aiows.android.common.alibaba

import com.bravavio.aiows.android.common.alibaba.bean.MeetingConfig
import com.bravavio.aiows.android.common.alibaba.bean.MeetingJoinData
import com.bravavio.aiows.android.common.alibaba.bean.MeetingJoinResponse
import kotlinx.coroutines.rx3.await

internal suspend fun AlibabaNui.fetchMeetingJoinData(language: String?): MeetingJoinData? {
        val meetingConfig: MeetingConfig = MeetingConfig.forPhoneRecording(recordingSessionId, language)
        // Suspends until the Rx source emits; an error from it is thrown to the caller.
        val response: MeetingJoinResponse = mViewModel.startRealtimeMeeting(meetingConfig).await()
        return response.data
    }
