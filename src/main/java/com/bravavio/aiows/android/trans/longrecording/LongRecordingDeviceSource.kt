/*
 * Holds a device file's key, path, duration and optional proof and receive-request ids.
 */
package com.bravavio.aiows.android.trans.longrecording

data class LongRecordingDeviceSource(
  val deviceFileKey: String,
  val path: String,
  val durationSeconds: Long,
  val proofId: String? = null,
  val receiveRequestId: String? = null
)
