/*
 * Exception that carries the reason a playable-loss inspection was rejected.
 */
package com.bravavio.aiows.android.box.filesync

class Mr20PlayableLossInspectionFailure(
    val reason: Mr20PlayableLossRejection,
) : Exception()
