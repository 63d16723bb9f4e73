/*
 * Handles a successful meeting close during a language switch by logging one info line with the
 * task id, which may be null.
 */
package com.bravavio.aiows.android.common.alibaba

import android.util.Log
import com.bravavio.aiows.android.common.alibaba.bean.StopMeetingResponse
import io.reactivex.rxjava3.functions.Consumer

internal class CloseMeetingOnSuccess(private val taskId: String?) : Consumer<StopMeetingResponse> {
        override fun accept(response: StopMeetingResponse) {
            Log.i("AlibabaNui", "language switch: meeting closed taskId=$taskId")
        }
    }
