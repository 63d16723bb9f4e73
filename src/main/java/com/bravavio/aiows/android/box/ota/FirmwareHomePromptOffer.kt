/*
 * Carries a prompt's message and target plus the receipt keys that acknowledge records.
 */
package com.bravavio.aiows.android.box.ota

internal data class FirmwareHomePromptOffer(
    val receiptKeys: List<String>,
    val message: String,
    val target: String,
)
