package com.bravavio.aiows.android.box.ota

import android.os.SystemClock
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Uses elapsedRealtime, which keeps counting through deep sleep and ignores wall-clock changes.
 */
internal object SendAllFramesAdmissionClock : FunctionReferenceImpl(0, SystemClock::class.java, "elapsedRealtime", "elapsedRealtime()J", 0), () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
