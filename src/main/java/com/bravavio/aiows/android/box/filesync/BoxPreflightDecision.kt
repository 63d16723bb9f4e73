/*
 * Closed set of four outcomes, so an exhaustive when over it needs a branch for each.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface BoxPreflightDecision {
    data object Invalid : BoxPreflightDecision

    /**
     * Only this case allows a null object key.
     */
    data class AlreadyImported(
        val cardId: String,
        val objectKey: String?,
    ) : BoxPreflightDecision

    data class AlreadyUploaded(
        val objectKey: String,
    ) : BoxPreflightDecision

    data class UploadRequired(
        val objectKey: String,
    ) : BoxPreflightDecision
}
