package com.bravavio.aiows.android.auth

import java.util.concurrent.CancellationException

/** 清理单步的内部取消，保留原始 cause。 */
internal class QuiescenceStepException(stepId: String, cause: CancellationException) :
    RuntimeException("cleanup step '$stepId' cancelled internally", cause)
