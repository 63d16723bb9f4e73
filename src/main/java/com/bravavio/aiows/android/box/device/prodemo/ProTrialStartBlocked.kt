package com.bravavio.aiows.android.box.device.prodemo

/**
 * The trial cannot start; carries the blocking reason and a diagnostic.
 */
internal class ProTrialStartBlocked(
    val reason: ProTrialStartBlock,
    val diagnostic: String,
) : IllegalStateException(reason.name)
