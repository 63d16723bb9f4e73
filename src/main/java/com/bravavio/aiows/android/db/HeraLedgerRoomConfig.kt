package com.bravavio.aiows.android.db

/** Schema constants of the ledger database and the device catalog tables. */
object HeraLedgerRoomConfig {
    /** Ledger schema version; HeraLedgerDatabase_Impl creates version 7, MIGRATIONS run 1 → 7. */
    const val VERSION = 7

    const val TABLE_DEVICE_CATALOG = "catalog_file"

    const val TABLE_DEVICE_CATALOG_REMOTE_STATUS = "catalog_remote_status"
}
