/*
 * Collects the reply to a single archive command. beforeWrite must run first to open the window,
 * offer is fed incoming frames, and result is read after the write. State is held in atomics, so
 * offer and result may be called from different threads.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.cellular.ArchiveFileModeReply
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// 收集与指定文件名和命令匹配的首个回执；窗口打开后收到 FILEMODE 错误帧则结果作废。
internal class ArchiveReplyWindow(
    private val name: String,
    private val verb: String,
) {
    private val open = AtomicBoolean(false)
    private val matched = AtomicReference<ArchiveFileModeReply?>(null)
    val error = AtomicBoolean(false)

    fun beforeWrite(owned: Boolean): Boolean {
        open.set(owned)
        return owned
    }

    fun offer(frame: String) {
        if (!open.get()) return
        // The error flag is set even when the same frame also parses as a reply, and once set it
        // is never cleared.
        if (frame.startsWith("MCU&FILEMODE&ERR&")) error.set(true)
        ArchiveFileModeReply.parse(frame, verb)
            ?.takeIf { it.name == name }
            ?.let { matched.compareAndSet(null, it) }
    }

    fun result(submitted: Boolean, owned: Boolean): ArchiveFileModeReply? =
        matched.get().takeIf { submitted && owned && open.get() && !error.get() }
}
