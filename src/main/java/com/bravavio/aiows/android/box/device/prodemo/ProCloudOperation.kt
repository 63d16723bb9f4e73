/*
 * Names two cloud operations: reading or stopping, and starting processing.
 */
package com.bravavio.aiows.android.box.device.prodemo

enum class ProCloudOperation {
    READ_OR_STOP,
    START_PROCESSING,
}
