package com.bravavio.aiows.android.home.aichat

object ClarificationFailurePolicy {
    /** An HTTP 409 conflict marks the clarification as no longer submittable. */
    fun isPermanentlyInvalid(httpStatus: Int?): Boolean = httpStatus == 409
}
