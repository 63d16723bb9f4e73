package com.bravavio.aiows.android.trans.longrecording

import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import java.io.IOException
import okhttp3.Response

/** Account-owned policy for turning the bind POST into a local review response or a forwarded request. */
interface LongRecordingBindGuard {
    /**
     * Returns null when the recording has no review entry; the request is then forwarded
     * unconfirmed.
     */
    fun prepare(input: FileOfflineBindRequest): LongRecordingReviewEntry?

    @Throws(IOException::class)
    fun requireCurrent()

    /**
     * Called only after the forwarded request returns; a thrown IOException discards that
     * response.
     */
    @Throws(IOException::class)
    fun received(
        input: FileOfflineBindRequest,
        entry: LongRecordingReviewEntry?,
        response: Response,
    )
}
