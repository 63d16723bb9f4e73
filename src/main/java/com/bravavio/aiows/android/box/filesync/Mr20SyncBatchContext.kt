/*
 * Holds a sync batch's scope, account epoch token, lease id and sources, plus status flags.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochToken

/**
 * The internal constructor keeps creation inside this module, and each flag defaults to false and
 * physicalTaskAtCapture to null.
 */
class Mr20SyncBatchContext internal constructor(
    internal val scope: Mr20SyncBatchScope,
    internal val account: AccountEpochToken,
    internal val leaseId: Long,
    internal val sources: List<Mr20SyncBatchSource>,
    internal val uncertain: Boolean = false,
    internal val rowBindingProven: Boolean = false,
    internal val pendingRowBinding: Boolean = false,
    internal val physicalTaskAtCapture: ImportTask? = null,
)
