// Stand-in for the EMAS APM SDK's remote log (ApmRemoteLog, ApmRemoteLogComponent): the log
// collection server cannot be had here. Lines and upload requests are dropped (lines are not
// written back to logcat, which LogcatRemoteForwarder reads).
package com.aliyun.emas.apm.remote.log

object ApmRemoteLog {
    @JvmStatic fun e(module: String, tag: String, message: String) = Unit
    @JvmStatic fun w(module: String, tag: String, message: String) = Unit
    @JvmStatic fun i(module: String, tag: String, message: String) = Unit
    @JvmStatic fun positiveUploadLog(traceId: String) = Unit
}

class ApmRemoteLogComponent
