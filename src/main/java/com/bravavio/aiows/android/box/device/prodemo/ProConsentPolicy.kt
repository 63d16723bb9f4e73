/*
 * Pure decision rules over cloud operations and device command strings, holding no state.
 */
package com.bravavio.aiows.android.box.device.prodemo

object ProConsentPolicy {
    /**
     * Only START_PROCESSING needs consent; every other operation returns false.
     */
    fun requiresConsent(operation: ProCloudOperation): Boolean = operation == ProCloudOperation.START_PROCESSING

    /**
     * Matches the whole string exactly and case-sensitively, so prefixes or extra suffixes return
     * false.
     */
    fun startsCapture(command: String): Boolean = command in setOf(
        "APP&STA",
        "APP&UPLOAD&MODE&live",
        "APP&UPLOAD&RESUME",
        "APP&AGENT&LIVE&ON",
        "APP&AGENT&LIVE&MANUS",
    )
}
