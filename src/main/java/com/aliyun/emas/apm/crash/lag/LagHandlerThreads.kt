/*
 * Provides one background HandlerThread, created when the companion is first accessed. Sampling
 * and lag-report building post their work to this thread.
 */
package com.aliyun.emas.apm.crash.lag

import android.os.Handler
import android.os.HandlerThread

internal abstract class LagHandlerThreads
{
    companion object LagHandlerThreadsCompanion{
        internal fun getHandler(): Handler {
            return monitorThread.getHandler()
        }

        /**
         * Initialized with the companion, so the thread starts on the first getHandler call and is
         * shared for the life of the process.
         */
        private val monitorThread: LagMonitorThread = LagMonitorThread("ApmLagMonitor")
    }


    private class LagMonitorThread(name: String) {
        private val handler: Handler
        init {
            val handlerThread = HandlerThread("Apm$name")
            handlerThread.start()
            // getLooper waits until the started thread has prepared its looper, so the Handler is
            // bound to that background thread.
            handler = Handler(handlerThread.getLooper())
        }
        fun getHandler(): Handler {
            return handler
        }

    }

}
