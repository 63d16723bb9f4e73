/*
 * Crash-analysis product options holding one flag, ptraceDisabled. It can be set only through
 * Builder, which defaults it to false.
 */
package com.aliyun.emas.apm.crash;

import androidx.annotation.NonNull;

import com.aliyun.emas.apm.ApmProductOptions;

public class CrashAnalysisOptions extends ApmProductOptions {
    private final boolean ptraceDisabled;

    public boolean isPtraceDisabled() {
        return ptraceDisabled;
    }

    /**
     * Private, so instances come only from Builder.build.
     */
    private CrashAnalysisOptions(boolean ptraceDisabled) {
        this.ptraceDisabled = ptraceDisabled;
    }

    public final static class Builder {

        private boolean ptraceDisabled = false;

        @NonNull
        public CrashAnalysisOptions build() {
            return new CrashAnalysisOptions(ptraceDisabled);
        }

        public CrashAnalysisOptions.Builder setPtraceDisabled(boolean ptraceDisabled) {
            this.ptraceDisabled = ptraceDisabled;
            return this;
        }
    }
}
