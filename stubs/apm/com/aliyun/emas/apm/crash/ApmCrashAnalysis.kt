// Stand-in for the EMAS APM SDK's crash component (ApmCrashAnalysis, ApmCrashAnalysisComponent):
// the crash collection server cannot be had here. Recorded exceptions are dropped.
package com.aliyun.emas.apm.crash

class ApmCrashAnalysis private constructor() {
    fun recordException(exception: ExceptionModel) = Unit

    companion object {
        private val instance = ApmCrashAnalysis()

        @JvmStatic
        fun getInstance(): ApmCrashAnalysis = instance
    }
}

class ApmCrashAnalysisComponent
