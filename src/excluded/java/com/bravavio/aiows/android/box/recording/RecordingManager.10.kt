package com.bravavio.aiows.android.box.recording

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.box.device.DeviceSession

class RecordingManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: RecordingManager? = null

        /**
         * Returns null until getInstance has run; never creates one.
         */
        internal fun peekInstance(): RecordingManager? = instance

        fun getInstance(context: Context): RecordingManager {
            // Double-checked locking: the volatile read skips the lock once built, and the second
            // check inside stops two threads from each constructing one.
            return instance ?: synchronized(this) {
                // Keeps the application context so the singleton never holds an Activity.
                instance ?: RecordingManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private data class RuntimeSyncMark(
        val key: String,
        val atElapsedRealtime: Long,
    )

    data class BondAppModeScope(
        val account: AccountEpochGate.Snapshot,
        val session: DeviceSession,
        val generation: Long,
    )
}
