/*
 * Returns false for every service passed in, so callers never take an overridden capture-start
 * path.
 */
package com.bravavio.aiows.android.common.service

object PhoneRecordingCaptureTestSeam {
    fun startIfOverridden(service: PhoneRecordingService): Boolean = false
}
