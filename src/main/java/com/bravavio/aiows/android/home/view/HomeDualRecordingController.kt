package com.bravavio.aiows.android.home.view

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.bravavio.aiows.android.trans.view.AudioRecordActivity

/**
 * The bottom-nav mic's recording control: [open] starts one phone recording request and hands it
 * to [startPhoneRecording]; a failed request shows its message, a started one opens the recording page.
 */
internal class HomeDualRecordingController(
    private val activity: FragmentActivity,
    private val startPhoneRecording: (HomePhoneRecordingRequest) -> Unit,
) {
    private var pending: HomePhoneRecordingRequest? = null

    fun open() {
        // A new tap retires the request still pending, so only the latest one can start.
        pending?.retire()
        val request = HomePhoneRecordingRequest(
            scopeCurrent = { !activity.isFinishing && !activity.isDestroyed },
            loading = {},
            failure = { message ->
                if (message.isNotEmpty()) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            },
            started = { AudioRecordActivity.start(activity) },
        )
        pending = request
        startPhoneRecording(request)
    }
}
