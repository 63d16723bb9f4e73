/*
 * Pairs a resume-queue flag with the ready archive files to recover.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal data class ProArchiveRecoveryPlan(
    val resumeQueue: Boolean,
    val files: List<ProArchiveReadyFile>,
)
