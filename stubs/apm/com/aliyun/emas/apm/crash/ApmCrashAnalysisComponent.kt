// Stand-in for the EMAS APM SDK's crash component class (ApmCrashAnalysisComponent), which the app
// registers with the SDK: the crash collection server cannot be had here. The app's own
// ApmCrashAnalysis (src/excluded/java/com/aliyun/emas/apm/crash) waits for the SDK core.
package com.aliyun.emas.apm.crash

class ApmCrashAnalysisComponent
