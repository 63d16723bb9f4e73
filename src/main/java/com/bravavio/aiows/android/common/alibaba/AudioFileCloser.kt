/*
 * Ends audio capture: closes writer and detector, then stores the outcome and completes the
 * pending completion with it.
 */
package com.bravavio.aiows.android.common.alibaba

import kotlin.jvm.internal.Ref

internal fun AlibabaNui.closeAudioFile(succeeded: Ref.BooleanRef) {
        audioWriter?.close()
        try {
            speechDetector?.close()
        } catch (_: Throwable) {
        }
        audioFileComplete = succeeded.element
        audioWriteCompletion.complete(succeeded.element)
        if (!succeeded.element && !released) {
            mainHandler.post {
                // Checked again because the object can be released before the posted callback
                // runs.
                if (!released) {
                    mIAlibabaNuiResult?.onAudioFileFailed()
                }
            }
        }
    }
