/*
 * Pairs an Mr20 loss candidate with its file and playable-loss acceptance.
 */
package com.bravavio.aiows.android.box.filesync

import java.io.File

data class Mr20AcceptedLossCandidate(
    val candidate: Mr20LossCandidate,
    val file: File,
    val acceptance: Mr20PlayableLossAcceptance,
)
