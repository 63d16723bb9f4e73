/*
 * Outcome of claiming an import task: granted with identity and task, rejected with a reason and
 * detail, or failed to persist.
 */
package com.bravavio.aiows.android.box.filesync

/** claim 结果. owner 只能来自 [Granted] 内的 [ImportTaskIdentity]. */
sealed interface ClaimResult {
  data class Granted(
    val identity: ImportTaskIdentity,
    val task: ImportTask,
  ) : ClaimResult

  data class Rejected(
    val reason: ImportTaskRejectReason,
    val detail: String,
  ) : ClaimResult

  data class PersistFailed(val detail: String) : ClaimResult
}
