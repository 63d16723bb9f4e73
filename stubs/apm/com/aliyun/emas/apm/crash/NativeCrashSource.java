// Stand-in for the EMAS APM SDK core's crash NativeCrashSource (the SDK's crash core is not available):
// the deferred CrashAnalysisNativeComponent the crash core reads native crashes from once it is available.
package com.aliyun.emas.apm.crash;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisNativeComponent;
import com.aliyun.emas.apm.inject.Deferred;

public final class NativeCrashSource {
    private final Deferred<CrashAnalysisNativeComponent> component;

    public NativeCrashSource(Deferred<CrashAnalysisNativeComponent> component) {
        this.component = component;
    }

    public Deferred<CrashAnalysisNativeComponent> getComponent() {
        return component;
    }
}
