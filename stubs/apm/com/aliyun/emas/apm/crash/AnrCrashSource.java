// Stand-in for the EMAS APM SDK core's crash AnrCrashSource (the SDK's crash core is not available):
// the deferred CrashAnalysisAnrComponent the crash core reads anr crashes from once it is available.
package com.aliyun.emas.apm.crash;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrComponent;
import com.aliyun.emas.apm.inject.Deferred;

public final class AnrCrashSource {
    private final Deferred<CrashAnalysisAnrComponent> component;

    public AnrCrashSource(Deferred<CrashAnalysisAnrComponent> component) {
        this.component = component;
    }

    public Deferred<CrashAnalysisAnrComponent> getComponent() {
        return component;
    }
}
