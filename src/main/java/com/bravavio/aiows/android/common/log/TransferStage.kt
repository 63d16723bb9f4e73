package com.bravavio.aiows.android.common.log

/** The part of a device transfer a log line belongs to; wireName is written after "stage=". */
enum class TransferStage(val wireName: String) {
    TASK("task"),
    DEVICE_RX("device_rx"),
    WIFI("wifi"),
    SOCKET("socket"),
    INTEGRITY("integrity"),
    LEDGER("ledger"),
    DEVICE_DELETE("device_delete"),
    TEARDOWN("teardown"),
    OSS("oss"),
    CARD("card"),
    OFFLINE_BIND("offline_bind"),
}
