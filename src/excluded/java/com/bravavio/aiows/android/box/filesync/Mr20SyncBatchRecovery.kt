package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.sync.Mutex

class Mr20SyncBatchRecovery(
    private val journal: Mr20SyncBatchJournal,
    private val index: Mr20SyncBatchRecoveryIndex,
    private val deliver: suspend (Mr20SyncBatchRecord, Mr20SyncBatchRuntime) -> Mr20SyncBatchRecord,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val recordBudgetMs: Long = 5_000,
    private val elapsedMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val routePending: (Mr20SyncBatchRecord) -> Boolean = { false },
) {
    init {
        // A zero or negative per-record budget is rejected at construction, so any later
        // elapsed-time check against it always has a positive window.
        require(recordBudgetMs > 0)
    }

    private val mutex = Mutex()
    private var scan: Scan? = null

    companion object {
        private const val RETRY_MS = 5_000L
        /**
         * Batch statuses treated as final.
         */
        private val TERMINAL = setOf("ready", "completed_with_failures", "cancelled", "expired")
    }
}
