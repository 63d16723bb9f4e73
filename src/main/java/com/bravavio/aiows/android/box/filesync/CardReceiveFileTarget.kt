/*
 * Chooses where a received card file is written.
 */
package com.bravavio.aiows.android.box.filesync

import java.io.File
import java.security.MessageDigest

/** 卡片接收单文件的唯一真实落点. */
internal object CardReceiveFileTarget {
  fun resolve(
    canonical: File,
    taskId: String,
    fileKey: String,
    preserveCanonical: Boolean,
  ): File {
    if (!preserveCanonical) return canonical
    // Appends the first 12 SHA-256 bytes (24 hex characters) of "taskId|fileKey", giving each pair
    // a stable, distinct .mp3 sibling.
    val digest = MessageDigest.getInstance("SHA-256")
      .digest("$taskId|$fileKey".toByteArray(Charsets.UTF_8))
      .take(12).joinToString("") { "%02x".format(it) }
    return File(canonical.parentFile, "${canonical.nameWithoutExtension}.received-$digest.mp3")
  }
}
