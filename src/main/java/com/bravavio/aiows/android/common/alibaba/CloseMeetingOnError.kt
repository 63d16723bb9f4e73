/*
 * Logs a failed meeting close during a language switch as a warning naming the task id and
 * exception class.
 */
package com.bravavio.aiows.android.common.alibaba

import android.util.Log
import io.reactivex.rxjava3.functions.Consumer

internal class CloseMeetingOnError(private val taskId: String?) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Log.w("AlibabaNui", "language switch: close meeting failed taskId=$taskId " + throwable.javaClass.simpleName)
        }
    }
