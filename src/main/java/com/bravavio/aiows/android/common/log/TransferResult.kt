/*
 * The lowercase wireName is the text written into the result= segment.
 */
package com.bravavio.aiows.android.common.log

enum class TransferResult(val wireName: String) {
    START("start"),
    PROGRESS("progress"),
    SUCCESS("success"),
    SKIPPED("skipped"),
    TIMEOUT("timeout"),
    FAILURE("failure")
}
