package com.bravavio.aiows.android.auth

/** quiescence 步骤超时。 */
internal class QuiescenceTimeoutException(stepId: String, timeoutMs: Long) :
    RuntimeException("quiescence step '$stepId' timed out after ${timeoutMs}ms")
