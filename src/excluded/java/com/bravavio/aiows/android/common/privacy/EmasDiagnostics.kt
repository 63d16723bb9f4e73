package com.bravavio.aiows.android.common.privacy

import com.aliyun.emas.apm.crash.ExceptionModel
import com.aliyun.emas.apm.crash.StackFrame

/**
 * Throws IllegalStateException when start returned false.
 */
internal fun requireSdkStarted(result: Boolean) {
    check(result) { "EMAS SDK start did not succeed" }
}

/**
 * The summary becomes the reason text, so it must hold only cause-safe fields.
 */
internal fun userVisibleIssueException(
    summary: String,
): ExceptionModel {
    // The grouping key goes into both the frame symbol and the exception name
    // so reports group by issue category.
    val groupingKey = userVisibleIssueGroupingKey(summary)
    // The frame is synthetic with a fixed file and line 1, so only the symbol varies between
    // groups.
    val frame = StackFrame.Builder()
        .setSymbol("com.bravavio.aiows.android.common.privacy.EmasDiagnostics.$groupingKey")
        .setFile("EmasDiagnostics.kt")
        .setLine(1)
        .build()
    // Custom, urgent report that never quits the app.
    return ExceptionModel.Builder()
        .setName("HeraUserVisibleIssue.$groupingKey")
        .setReason(summary)
        .setStackTrace(listOf(frame))
        .setCustom(true)
        .setUrgent(true)
        .setQuitApp(false)
        .build()
}
