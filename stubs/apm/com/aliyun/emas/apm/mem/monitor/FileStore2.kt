// Stand-in for the EMAS APM SDK core's mem.monitor.FileStore2 (the SDK's core is not available): the
// folder under the app's files dir where Java leak reports wait to be sent.
package com.aliyun.emas.apm.mem.monitor

import android.content.Context
import java.io.File

class FileStore2(private val context: Context) {
    val javaLeakReportDir: File
        get() = File(context.filesDir, "apm/mem/javaleak").apply { mkdirs() }
}
