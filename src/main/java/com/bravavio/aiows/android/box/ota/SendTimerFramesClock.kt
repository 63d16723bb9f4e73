package com.bravavio.aiows.android.box.ota

import android.os.SystemClock
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Uses elapsedRealtime, so frame timing is not thrown off by wall-clock changes.
 */
internal object SendTimerFramesClock : FunctionReferenceImpl(0, SystemClock::class.java, "elapsedRealtime", "elapsedRealtime()J", 0), () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
