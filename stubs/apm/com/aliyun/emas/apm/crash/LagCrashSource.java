// Stand-in for the EMAS APM SDK core's crash LagCrashSource (the SDK's crash core is not available):
// the deferred CrashAnalysisLagComponent the crash core reads lag crashes from once it is available.
package com.aliyun.emas.apm.crash;

import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.inject.Deferred;

public final class LagCrashSource {
    private final Deferred<CrashAnalysisLagComponent> component;

    public LagCrashSource(Deferred<CrashAnalysisLagComponent> component) {
        this.component = component;
    }

    public Deferred<CrashAnalysisLagComponent> getComponent() {
        return component;
    }
}
