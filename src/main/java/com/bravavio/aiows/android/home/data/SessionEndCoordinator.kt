package com.bravavio.aiows.android.home.data

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Announces the owners whose session ended, so the per-owner state kept for them is cleared. */
class SessionEndCoordinator private constructor() {

    /** One owner whose session ended. */
    data class Request(val fingerprint: String)

    private val _requests = MutableSharedFlow<Request>(extraBufferCapacity = 16)
    val requests: SharedFlow<Request> = _requests.asSharedFlow()

    companion object {
        @Volatile private var instance: SessionEndCoordinator? = null

        fun get(context: Context): SessionEndCoordinator = instance ?: synchronized(this) {
            instance ?: SessionEndCoordinator().also { instance = it }
        }
    }
}
