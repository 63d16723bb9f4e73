/*
 * Collects a card's reported MAC address and saved-key flag from successive protocol messages,
 * then decides whether pairing is treated as legacy, verified or rejected. consume is called once
 * per incoming message and updates the shared state, and decision reads that state, so every
 * relevant message should be consumed before deciding. Malformed values and conflicting repeats
 * set a sticky invalid flag, which no shown member resets.
 */
package com.ralsanix.ai.box.sdk.protocol

internal class CardPairingInfo {
    enum class Decision {
        LEGACY,
        VERIFY,
        REJECT,
    }

    private var mac: String? = null
    private var savedKey: Boolean? = null
    private var invalid = false

    fun consume(raw: String): Boolean {
        // Text after the first NUL character is dropped before the message is split into fields.
        val fields = raw.substringBefore('\u0000').split(*charArrayOf())
        if (fields.firstOrNull() != "") return false

        when (fields.getOrNull(1)) {
            "MAC" -> {
                val value = fields.getOrNull(2)
                val normalized =
                    if (fields.size == 3 && value != null && macPattern.matches(value)) {
                        // This normalizes the MAC into upper-case pairs joined by colons, for
                        // example "a1b2" to "A1:B2", so that it can be compared exactly with
                        // expectedMac.
                        value.chunked(2).joinToString(":").uppercase()
                    } else {
                        null
                    }
                // Repeating the same MAC is accepted, but a different one marks the info invalid.
                if (normalized == null || mac != null && mac != normalized) {
                    invalid = true
                } else {
                    mac = normalized
                }
                // Returning true means the message was a pairing field, even when it set invalid.
                return true
            }
            "" -> {
                val value =
                    when (fields.getOrNull(2)) {
                        "0" -> false
                        "1" -> true
                        else -> null
                    }
                // A repeated saved-key flag must match the earlier one, or the info becomes
                // invalid.
                if (fields.size != 3 || value == null || savedKey != null && savedKey != value) {
                    invalid = true
                } else {
                    savedKey = value
                }
                return true
            }
            else -> return false
        }
    }

    fun decision(
        expectedMac: String,
        expectedSavedKey: Boolean?,
    ): Decision =
        when {
            // LEGACY is chosen only when no pairing field arrived at all.
            !invalid && mac == null && savedKey == null -> Decision.LEGACY
            // VERIFY requires an exact MAC match and a received saved-key flag. A null
            // expectedSavedKey skips the flag comparison.
            !invalid &&
                mac == expectedMac &&
                savedKey != null &&
                (expectedSavedKey == null || savedKey == expectedSavedKey) -> Decision.VERIFY
            else -> Decision.REJECT
        }

    companion object {
        private val macPattern = "".toRegex()
    }
}
