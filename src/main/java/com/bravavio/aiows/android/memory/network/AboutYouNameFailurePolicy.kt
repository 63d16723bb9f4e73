package com.bravavio.aiows.android.memory.network

/**
 * Tells whether a server error code means the submitted name was rejected as uninformative.
 */
object AboutYouNameFailurePolicy {
    /**
     * Exact, case-sensitive match, so null or any other code is false.
     */
    fun isRejected(code: String?): Boolean = code == "validation/uninformative-name"
}
