/*
 * Names the six demo actions as enum constants.
 */
package com.bravavio.aiows.android.box.device.prodemo

enum class ProDemoAction {
    REFRESH,
    WHOLE,
    START_CELLULAR,
    STOP_RECORD,
    START_LIVE,
    END_LIVE,
}
