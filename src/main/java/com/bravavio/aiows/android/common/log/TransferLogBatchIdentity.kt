/*
 * Limits log contexts to one task attempt and its known file tokens.
 */
package com.bravavio.aiows.android.common.log

data class TransferLogBatchIdentity(
    val taskId: String,
    val attemptId: Int,
    val fileTokens: Set<String>,
) {
    /**
     * Returns null unless the task id is non-blank, the attempt is positive, and the token is
     * usable and listed.
     */
    fun contextFor(fileToken: String?): TransferLogContext? =
        if (taskId.isNotBlank() && attemptId > 0 && TransferLogFormatter.isUsableFileToken(fileToken) && fileToken in fileTokens) {
            TransferLogContext(taskId, attemptId, fileToken)
        } else {
            null
        }
}
