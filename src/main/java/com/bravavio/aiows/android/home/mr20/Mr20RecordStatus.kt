/*
 * Display states an MR20 record can show; Mr20LocalRecordings sets only DONE or PROCESSING.
 */
package com.bravavio.aiows.android.home.mr20

enum class Mr20RecordStatus {
    DONE,
    PROCESSING,
    FAILED,
    LOW_INFORMATION,
}
