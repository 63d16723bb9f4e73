/*
 * Exposes the start and stop meeting endpoints of ApiClient.apiService to the UI layer as RxJava
 * Singles.
 */
package com.bravavio.aiows.android.common.alibaba

import androidx.lifecycle.ViewModel
import com.bravavio.aiows.android.common.alibaba.bean.MeetingConfig
import com.bravavio.aiows.android.common.alibaba.bean.MeetingJoinResponse
import com.bravavio.aiows.android.common.alibaba.bean.StopMeetingConfig
import com.bravavio.aiows.android.common.alibaba.bean.StopMeetingResponse
import com.bravavio.aiows.android.common.network.ApiClient
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class AlibabaViewModel : ViewModel() {

    fun startRealtimeMeeting(request: MeetingConfig): Single<MeetingJoinResponse> {
        // subscribeOn runs the request on Schedulers.io(). No observeOn is applied here, so
        // results arrive on an IO thread unless the caller switches threads.
        return ApiClient.apiService.startRealtimeMeeting(request)
            .subscribeOn(Schedulers.io())
    }

    fun stopRealtimeMeeting(request: StopMeetingConfig): Single<StopMeetingResponse> {
        return ApiClient.apiService.stopRealtimeMeeting(request)
            .subscribeOn(Schedulers.io())
    }
}
