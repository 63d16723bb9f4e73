/*
 * Defines two recording modes, SMART and MANUAL, with no behaviour attached.
 */
package com.bravavio.aiows.android.home.mr20

enum class Mr20RecordingMode {
    SMART,
    MANUAL,
}
