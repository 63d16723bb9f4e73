/*
 * Holds an owner fingerprint and a generation number as one immutable value compared by field.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceDeletionAccount(
    val ownerFingerprint: String,
    val generation: Long,
)
