/*
 * Lists the transfer events that may be logged, each paired with a lowercase wireName; the
 * constants run from task claim through import file work, teardown and recovery to the OSS upload
 * and card steps.
 */
package com.bravavio.aiows.android.common.log

/** Fixed event whitelist. */
enum class TransferEvent(val wireName: String) {
    TASK_CLAIMED("task_claimed"),
    TASK_PHASE_CHANGED("task_phase_changed"),
    FILE_STARTED("file_started"),
    DEVICE_SIZE_DECLARED("device_size_declared"),
    WIFI_NEGOTIATION("wifi_negotiation"),
    HOTSPOT_BOUND("hotspot_bound"),
    SOCKET_CONNECTED("socket_connected"),
    ROUTE_CONFIRMED("route_confirmed"),
    /**
     * Progress has two events, one for the receive side and one for OSS.
     */
    RECEIVE_PROGRESS("receive_progress"),
    OVERLAP_VERIFIED("overlap_verified"),
    BYTE_RECONCILED("byte_reconciled"),
    LEDGER_COMMITTED("ledger_committed"),
    IMPORT_FILE_DONE("import_file_done"),
    DEVICE_DELETE("device_delete"),
    TEARDOWN_STEP("teardown_step"),
    TASK_TERMINAL("task_terminal"),
    RECOVERY_SCAN("recovery_scan"),
    RECOVERY_ADMITTED("recovery_admitted"),
    OSS_STARTED("oss_started"),
    OSS_PROGRESS("oss_progress"),
    OSS_TERMINAL("oss_terminal"),
    MARK_UPLOADED("mark_uploaded"),
    CARD_CREATE("card_create"),
    OFFLINE_BIND("offline_bind"),
    CARD_POLL_TERMINAL("card_poll_terminal")
}
