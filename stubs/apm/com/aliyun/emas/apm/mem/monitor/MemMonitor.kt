// Stand-in for the EMAS APM SDK core's mem.monitor.MemMonitor (the SDK's core is not available): the
// memory monitor's single instance and the reporter its leak reports go to, unset until a
// reporter is given.
package com.aliyun.emas.apm.mem.monitor

import com.aliyun.emas.apm.report.Reporter

class MemMonitor private constructor() {
    @Volatile
    var reporter: Reporter? = null

    companion object {
        private val INSTANCE = MemMonitor()

        @JvmStatic
        fun instance(): MemMonitor = INSTANCE
    }
}
